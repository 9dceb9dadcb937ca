package app.actions

/** Ends a walk: stops the body, plays the idle clip and holds for the given milliseconds. */
class AnimPause(private val ms: Int) : BaseAction() {
    private var left = 0f

    override fun getName(): String = "pause($ms)"

    override fun start() {
        actor.motion.stop()
        script().getScriptState().play(0, "idle", true)
        left = ms / 1000f
        if (left <= 0f) finish()
    }

    override fun update(dt: Float) {
        left -= dt
        if (left <= 0f) finish()
    }
}
