package app.actions

/** Sets the gait ("walk", "run") of the walks that follow. */
class AnimWalk(private val gait: String) : BaseAction() {
    override fun getName(): String = "gait $gait"

    override fun start() {
        actor.motion.gait = gait
        finish()
    }
}
