package app.core

/** Developer toggles; all off in a normal run. */
object DevSettings {
    /** Shows a sprite one unit beyond a walk target's entry point. */
    var exprGoToTargetActivityAddToParnet = false

    /** Skips the costly colour effects. */
    var lowQuality = false

    /** Writes the scenes' debug lines. */
    var debug = false
}
