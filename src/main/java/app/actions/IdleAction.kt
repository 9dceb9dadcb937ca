package app.actions

/** Stands and plays the idle clip once. */
class IdleAction : SleepAction("idle") {
    override fun getName(): String = "idle"

    override fun start() {
        actor.motion.stop()
        super.start()
    }
}
