package village.dogplay

import app.core.Trace
import app.farm.ActorSpawnEvent
import app.follow.Human

/**
 * Two scripts playing one scene together. Whenever a side's queue has run dry and it is that side's
 * turn, its hook queues its next actions: runStep for the first side given, runClientStep for the
 * second; the turns alternate, the first side first, and once a side has ended the other is asked
 * alone. ScriptEnd ends a side's part and the script goes on with its own actions. The pair is
 * finished when both parts have ended, or when it is cancelled; then resetPseudoZ and cleanup run.
 */
open class ActorPairScript(a: ActorSpawnEvent, b: ActorSpawnEvent, startCallback: StartCallback) {
    /** NONE: the hooks run when the queues run dry. BOTH: both sides drop what they had queued and their hooks run at once. */
    enum class StartCallback { NONE, BOTH }

    private val sideA = a
    private val sideB = b
    private val ended = HashSet<ActorSpawnEvent>()
    private var turnOfA = true
    private var over = false

    /** The second side given (runClientStep's). */
    val first: ActorSpawnEvent get() = sideB

    /** The first side given (runStep's). */
    val second: ActorSpawnEvent get() = sideA

    init {
        for (s in listOf(a, b)) {
            s.attachPair(this)
            (s.actor as? Human)?.setBusyWith(javaClass.simpleName)
        }
        Trace.log("pair", "${javaClass.simpleName}: ${a.actor.name} and ${b.actor.name}")
        onAttach()
        if (startCallback == StartCallback.BOTH) {
            a.actionQueue().clear()
            b.actionQueue().clear()
            runStep(a)
            runClientStep(b)
        }
    }

    open fun runStep(s: ActorSpawnEvent) {}

    open fun runClientStep(s: ActorSpawnEvent) {}

    open fun onAttach() {}

    open fun resetPseudoZ() {}

    /** Called when the pair is over. */
    open fun cleanup() {}

    /** The side the other is placed against: the second side given. */
    fun primary(): ActorSpawnEvent = first

    fun isFinished(): Boolean = over

    /** Called by a side whose queue has run dry: its hook runs if it is its turn. */
    fun idle(s: ActorSpawnEvent) {
        val isA = s === sideA
        val otherEnded = (if (isA) sideB else sideA) in ended
        if (isA != turnOfA && !otherEnded) return
        turnOfA = !isA
        if (isA) runStep(s) else runClientStep(s)
    }

    /** The side's part is over. */
    fun sideEnded(s: ActorSpawnEvent) {
        if (!ended.add(s)) return
        s.attachPair(null)
        (s.actor as? Human)?.setBusyWith(null)
        Trace.log("pair", "${s.actor.name}'s part of ${javaClass.simpleName} ends")
        if (ended.size == 2) end("finished")
    }

    /** Stops both parts: what they had queued for the pair is dropped. */
    fun cancel() {
        if (over) return
        for (s in listOf(sideA, sideB).filter { it !in ended }) {
            s.actionQueue().clear()
            ended.add(s)
            s.attachPair(null)
            (s.actor as? Human)?.setBusyWith(null)
        }
        end("cancelled")
    }

    private fun end(how: String) {
        over = true
        Trace.log("pair", "${javaClass.simpleName} $how")
        resetPseudoZ()
        cleanup()
    }
}
