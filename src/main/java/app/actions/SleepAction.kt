package app.actions

/** Plays the clip once on track 0 and finishes when it has played. */
open class SleepAction(private val anim: String) : BaseAction() {
    override fun getName(): String = "play($anim)"

    override fun start() {
        script().getScriptState().play(0, anim, false)
    }

    override fun update(dt: Float) = advanceTrack(0, dt)
}
