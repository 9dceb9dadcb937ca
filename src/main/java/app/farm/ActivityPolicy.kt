package app.farm

/** What a running script lets another activity do on its actor: pass (take over) or be rejected. */
enum class ActivityPolicy { PASS, REJECT }
