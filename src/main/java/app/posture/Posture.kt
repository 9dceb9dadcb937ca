package app.posture

/** How an animal holds itself; walks start from standing. */
enum class Posture { STAND, SIT }
