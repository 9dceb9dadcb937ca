package app.farm

import app.actions.ActionQueue
import app.actions.BaseAction
import app.actions.SleepAction
import app.async.CallbackAction
import app.async.Continuation
import app.core.Trace
import app.spine.SpineActor
import rs.lib.mp.gl.actor.DisplayObject
import village.dogplay.ActorPairScript

/**
 * A script run by an actor: a queue of actions, an optional sub-script that runs in its place, and
 * the hooks onStart (when it starts), onUpdate (when its queue and sub-script have run dry, before it
 * would end), onStop (when it ends, finished or cancelled) and getOtherActivityPolicy.
 */
open class ActorSpawnEvent(private val scriptName: String, actor: SpineActor) : ActorScript(), ActorRef {
    open val actor: SpineActor = actor

    override val displayObject: DisplayObject get() = actor

    /** The actor as it is drawn. */
    val view: DisplayObject get() = actor

    /** The actor as a skeleton. */
    val spine: SpineActor get() = actor
    private val queue = ActionQueue(this)
    private var sub: ActorSpawnEvent? = null
    protected var parentScript: ActorSpawnEvent? = null
    private var finishing = false
    private var pauseMs = 0L
    private var startFlags = 0u
    private val finishCallbacks = ArrayList<() -> Unit>()
    private var pair: ActorPairScript? = null

    var isRunning = false
        private set
    var isCancelled = false
        private set
    private var ended = false

    /** A request to put the named actor into the village, offset units beside the asking one. */
    class ActorSpawnData(val name: String, var actor: SpineActor?, val offset: Float)

    fun getScriptName(): String = scriptName

    fun actor(): SpineActor = actor

    open fun spineActor(): SpineActor = actor

    open fun onStart() {}

    open fun onUpdate() {}

    open fun onStop() {}

    open fun getOtherActivityPolicy(activityId: String): ActivityPolicy = ActivityPolicy.PASS

    /** The mix time between two clips. */
    open fun getTransitionTime(cur: String, next: String): Float = actor.spineObject.defaultMix

    /** Clips to play between the current one and the next, or none. */
    open fun getTransitionAnimations(cur: String, next: String): Array<String>? = null

    /** Whether the current clip may be cut by the next. */
    open fun canInterrupt(anim: String): Boolean = true

    /** The walk clip for a walk at the angle (degrees off the x axis), toward the back or not. */
    open fun getWalkAnim(angle: Float, towardBack: Boolean): String? = actor.motion.gait

    /** The clip that takes the actor from the standing clip into a walk or a turn, or none. */
    open fun resolveWalkAnim(anim: String, turning: Boolean): String? = if (turning) "turn" else null

    /** The speed of the walks, metres per second. */
    fun walkSpeed(): Float = getScriptState().walkSpeed()

    private val controller by lazy { ScriptController(this) }

    /** Plays this script's clips. */
    open fun getScriptState(): ScriptController = controller

    /** Start flags; bit 0 places the actor at once instead of walking. */
    fun flags(): UInt = startFlags

    fun setFlags(flags: UInt) {
        startFlags = flags
    }

    fun isFinished(): Boolean = ended

    /** The run's seed: both sides of a game see the same. */
    val seed: UInt get() = app.util.RandomSource.seedValue.toUInt()

    /** Ends the script now. */
    fun complete() {
        if (isRunning) end(false)
    }

    fun startActivity(script: ActorSpawnEvent) = runSubScript(script)

    /** The innermost running script: this one, or its sub-script's. */
    fun active(): ActorSpawnEvent = sub?.takeIf { it.isRunning }?.active() ?: this

    /** The actor as it is drawn, its pseudo-Z among them. */
    val spawned: DisplayObject get() = actor

    fun soundPlayer(): app.audio.SoundPlayer = actor.soundHost

    /** Plays the clip once and goes on at once. */
    fun say(anim: String) = addStep { getScriptState().play(0, anim, false) }

    /** Plays the clip once and waits for it. */
    fun sayAndWait(anim: String) = queueAnim(anim)

    fun addDelay(ms: Long) = addAction(app.actions.Wait(ms.toInt()))

    fun TurnTo(direction: Int): BaseAction = app.actions.Turn(direction)

    /** The scene this script plays: itself. */
    fun scene(): ActorSpawnEvent = this

    /** The actor back to rest: no game kept, still. */
    fun reset() = actor.reset()

    /** The script's actor is still kept for a game: reset lets it go. */
    fun isBusy(): Boolean = actor.isBusy()

    fun addAction(action: BaseAction) = queue.enqueue(action)

    fun add(action: BaseAction) = addAction(action)

    /** Queues the block; it runs when the queue reaches it. */
    fun addCallback(block: (Continuation) -> Unit) = addAction(CallbackAction(block))

    fun addStep(block: () -> Unit) = addCallback { block() }

    /** The pair script this script takes part in; its hooks give this script its actions meanwhile. */
    fun attachPair(pair: ActorPairScript?) {
        this.pair = pair
    }

    fun pair(): ActorPairScript? = pair

    /** Ends this script's part of its pair script, or the script when it is in none. */
    fun endPart() {
        val p = pair
        if (p != null) p.sideEnded(this) else {
            actionQueue().clear()
            finish()
        }
    }

    /** The playback speed of a clip on a track. */
    open fun getAnimationSpeed(track: Int, animationName: String): Float = 1f

    /** Queues the clip, played once. */
    fun queueAnim(anim: String) = addAction(SleepAction(anim))

    fun playAnim(anim: String) = queueAnim(anim)

    /** Called as each queued action starts. */
    open fun onReset(action: BaseAction) {}

    /** The spots a walk to the spot goes through. */
    open fun route(spot: Int): List<Int> = listOf(spot)

    /** Plays this script's clips (the same as getScriptState). */
    fun spine(): ScriptController = getScriptState()

    fun actionQueue(): ActionQueue = queue

    /** Runs the block when the script has finished. */
    fun setOnFinish(block: () -> Unit) {
        finishCallbacks.add(block)
    }

    fun whenFinished(block: () -> Unit) = setOnFinish(block)

    /** Runs the script in place of this one's queue until it ends. */
    fun runSubScript(script: ActorSpawnEvent) {
        sub = script
        script.parentScript = this
        script.begin()
    }

    /** Ends this script and starts the next in its place on the same actor. */
    fun switchTo(next: ActorSpawnEvent) {
        val parent = parentScript
        end(false)
        if (parent != null) parent.runSubScript(next) else actor.startScript(next)
    }

    /** Ends the script once its queued actions and sub-script are done. */
    open fun finish() {
        finishing = true
    }

    open fun cancel() {
        if (isRunning) end(true)
    }

    /** Holds the script for the given milliseconds, then asks onUpdate again. */
    fun pause(ms: Int) {
        pauseMs = ms.toLong()
    }

    /** Wakes a paused script so that onUpdate is asked at the next frame. */
    fun requestUpdate() {
        pauseMs = 0
    }

    /** Whether the script stays when onUpdate queues nothing. */
    protected open fun keepsRunning(): Boolean = false

    /** Its queue has run dry, with no sub-script and no pause. */
    fun isIdle() = sub == null && queue.isEmpty() && pauseMs <= 0

    fun begin() {
        isRunning = true
        Trace.log(actor.name, "start $scriptName")
        onStart()
    }

    open fun step(dtMs: Long) {
        if (!isRunning) return
        pair?.stepping()
        if (pauseMs > 0) {
            pauseMs -= dtMs
            if (pauseMs > 0) return
        }
        sub?.let {
            it.step(dtMs)
            if (it.isRunning) return
            if (sub === it) sub = null
        }
        queue.step(dtMs / 1000f)
        var rounds = 0
        while (isRunning && isIdle() && rounds++ < 20) {
            if (finishing) {
                end(false)
                return
            }
            val inPair = pair
            if (inPair != null) {
                inPair.idle(this)
                if (queue.isEmpty() || !isRunning) return
                queue.step(0f, update = false)
                continue
            }
            onUpdate()
            if (!isRunning || sub != null || pauseMs > 0 || pair != null) return
            if (queue.isEmpty() && !finishing) {
                if (!keepsRunning()) end(false)
                return
            }
            queue.step(0f, update = false)
        }
    }

    private fun end(cancelled: Boolean) {
        if (ended) return
        ended = true
        isRunning = false
        isCancelled = cancelled
        sub?.cancel()
        sub = null
        queue.drop()
        pair?.sideEnded(this)
        onStop()
        Trace.log(actor.name, (if (cancelled) "cancel " else "end ") + scriptName)
        if (!cancelled) finishCallbacks.toList().forEach { it() }
        actor.scriptEnded(this)
    }

    override fun toString(): String = "$scriptName(${actor.name})"
}
