package app.actions

/** Stops the body and returns the skeleton to its idle pose. */
class ResetPoseAction : BaseAction() {
    override fun getName(): String = "reset pose"

    override fun start() {
        actor.motion.stop()
        script().getScriptState().play(0, "idle", true)
        finish()
    }
}
