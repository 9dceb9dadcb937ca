package app.async

import app.actions.BaseAction

/** Handed to a queued callback: resuming it lets the script go on. */
class Continuation internal constructor(private val action: BaseAction) {
    fun resume() = action.finish()
}

/** Runs the block with its continuation, then goes on. */
class CallbackAction(private val block: (Continuation) -> Unit) : BaseAction() {
    override fun getName(): String = "callback"

    override fun start() {
        val continuation = Continuation(this)
        block(continuation)
        continuation.resume()
    }
}
