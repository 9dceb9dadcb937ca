package village.dogplay

import app.core.Trace
import app.farm.ActorSpawnEvent
import app.animal.behavior.ActorActivity
import app.animal.behavior.Animal
import app.animal.behavior.WaitingActivity
import app.spine.SpineActor

/**
 * Two scripts playing one scene together. Made of two scripts, it starts at once; made of two actors
 * (a game the village keeps them for: setBusyWith the game's name), it starts when the first actor's
 * script calls startPairScript, and a side's part is over once reset has let its actor go. Whenever a side's queue has run dry and it is that side's
 * turn, its hook queues its next actions: runStep for the first side given, runClientStep for the
 * second; the turns alternate, the first side first, a round starting once both sides have run dry,
 * and once a side has ended the other is asked alone. Started with BOTH, each side is asked whenever
 * its own queue has run dry. ScriptEnd ends a side's part and the script goes on with its own
 * actions. The pair is finished when both parts have ended, or when it is cancelled; then
 * resetPseudoZ and cleanup run.
 */
open class ActorPairScript(private val actorA: SpineActor, private val actorB: SpineActor) {
    /**
     * NONE: the hooks run when the queues run dry. BOTH: both hooks run at once; what the sides had
     * queued is held back until their part ends.
     */
    enum class StartCallback { NONE, BOTH }

    private var startBoth = false
    private var eachOnOwn = false
    private var game: String? = null
    private lateinit var sideA: ActorSpawnEvent
    private var sideB: ActorSpawnEvent? = null
    private val ended = HashSet<ActorSpawnEvent>()
    private var turnOfA = true
    private var over = false

    /** The script form: the two scripts play their parts at once. */
    constructor(a: ActorSpawnEvent, b: ActorSpawnEvent, startCallback: StartCallback) : this(a.actor, b.actor) {
        a.actor.setBusyWith(javaClass.simpleName)
        b.actor.setBusyWith(javaClass.simpleName)
        join(a, b)
        if (startCallback == StartCallback.BOTH) {
            a.actionQueue().holdBack()
            b.actionQueue().holdBack()
            startBoth = true
            eachOnOwn = true
        }
    }

    /** Called by each side as it steps: a BOTH start runs both hooks at the first step, once the pair is made. */
    fun stepping() {
        if (!startBoth) return
        startBoth = false
        runStep(sideA)
        runClientStep(first)
    }

    /** The second side given (runClientStep's). */
    val first: ActorSpawnEvent get() = checkNotNull(sideB) { "the second side has not joined" }

    /** The first side given (runStep's). */
    val second: ActorSpawnEvent get() = sideA

    fun grandpaScript(): ActorSpawnEvent = sideA

    fun grandmaScript(): ActorSpawnEvent = first

    private fun join(a: ActorSpawnEvent, b: ActorSpawnEvent) {
        sideA = a
        a.attachPair(this)
        join(b)
    }

    private fun join(b: ActorSpawnEvent) {
        sideB = b
        b.attachPair(this)
        Trace.log("pair", "${javaClass.simpleName}: ${sideA.actor.name} and ${b.actor.name}")
        onAttach()
    }

    /**
     * The first actor's script starts the game: the second actor's script takes part, or, when it
     * runs none, it first waits (WaitingActivity) until both are free for the game and then plays.
     * A person's script takes part once it stands idle: at its place, with nothing left to play.
     */
    fun start(a: ActorSpawnEvent) {
        game = a.actor.busyWithName()
        sideA = a
        a.attachPair(this)
        if (actorB !is Animal) return joinWhenIdle()
        val game = checkNotNull(actorB.busyWithName()) { "${actorB.name} is kept for no game" }
        val current = actorB.currentScript()?.active()
        if (current != null && current.isRunning) join(current)
        else actorB.startScript(Waiting(this, game, actorB, actorA))
    }

    private fun joinWhenIdle() {
        val current = actorB.currentScript()?.active() ?: return
        if (current.isRunning && current.actionQueue().isEmpty() && current !== sideA) join(current)
    }

    /** The first actor: grandpa, in the village's games. */
    fun getGrandpa(): SpineActor = actorA

    private class Waiting(val pair: ActorPairScript, game: String, animal: Animal, partner: SpineActor) :
        WaitingActivity(game, animal, partner) {
        private val game = game

        override fun createNextActivity(): ActorSpawnEvent = object : ActorActivity(game, animal) {
            override fun onStart() = pair.join(this)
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
        if (sideB == null && actorB !is Animal) {
            joinWhenIdle()
            if (sideB == null) return
        }
        if (letGo(s)) return sideEnded(s)
        val isA = s === sideA
        val other = if (isA) sideB else sideA
        val otherEnded = other != null && (other in ended || letGo(other))
        if (!eachOnOwn && !otherEnded) {
            if (isA != turnOfA || isA && other?.isIdle() == false) return
            turnOfA = !isA
        }
        if (isA) runStep(s) else runClientStep(s)
    }

    /** The side's actor is no longer kept for the game: reset has let it go, and its part is over. */
    private fun letGo(s: ActorSpawnEvent) = game?.let { !s.actor.isBusyWith(it) } ?: false

    /** The side's part is over. */
    fun sideEnded(s: ActorSpawnEvent) {
        if (!ended.add(s)) return
        s.actionQueue().release()
        s.attachPair(null)
        if (s.actor.isBusyWith(javaClass.simpleName)) s.actor.setBusyWith(null)
        Trace.log("pair", "${s.actor.name}'s part of ${javaClass.simpleName} ends")
        if (ended.size == 2) end("finished")
    }

    /** Stops both parts: what they had queued for the pair is dropped. */
    fun cancel() {
        if (over) return
        for (s in listOfNotNull(sideA, sideB).filter { it !in ended }) {
            s.actionQueue().removeIf { true }
            s.actionQueue().release()
            ended.add(s)
            s.attachPair(null)
            if (s.actor.isBusyWith(javaClass.simpleName)) s.actor.setBusyWith(null)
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
