package app.actions

/** Ends the script; nothing queued after it runs. */
class ExitAction : BaseAction() {
    override fun getName(): String = "exit"

    override fun start() {
        script().actionQueue().clear()
        script().finish()
        finish()
    }
}
