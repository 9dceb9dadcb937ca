package app.async

import app.actions.BaseAction
import app.farm.ActorSpawnEvent
import app.spine.SpineActor

/** Handed to a queued callback: resuming it lets the script go on. */
class Continuation internal constructor(private val action: BaseAction) {
    fun resume() = action.finish()

    /** Run as a sub-script, it holds its script until the wrapped one has ended. */
    class CallbackWrapper(private val wrapped: ActorSpawnEvent) : ActorSpawnEvent("wait for ${wrapped.getScriptName()}", wrapped.actor) {
        /** The actor of the script that waits. */
        override val actor: SpineActor get() = parentScript?.actor ?: super.actor

        override fun onUpdate() {
            if (wrapped.isRunning) pause(100) else finish()
        }
    }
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
