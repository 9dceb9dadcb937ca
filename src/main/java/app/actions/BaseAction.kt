package app.actions

import app.core.Trace
import app.farm.ActorSpawnEvent
import app.spine.SpineActor

/**
 * One step of a script: start() when it becomes current, update(dt) each frame (dt in seconds)
 * until it is complete.
 */
open class BaseAction {
    private var owner: ActorSpawnEvent? = null
    private var complete = false
    private var startX = 0f
    private var startZ = 0f

    /** The script that runs this action. */
    fun script(): ActorSpawnEvent = checkNotNull(owner) { "${getName()} is not queued" }

    /** The actor of the script that runs this action. */
    val actor: SpineActor
        get() = script().actor

    private val progress = ArrayList<() -> Unit>()
    private val events = ArrayList<(String) -> Unit>()
    private val eventListener = rs.lib.mp.spine.SpineTrackEntry.Listener { _, type, _, name -> if (type == rs.lib.mp.spine.SpineTrackEntry.EVENT) events.forEach { it(name) } }

    /** The action's label, where it gives one: its name. */
    open val label: String? get() = null

    open fun getName(): String = label ?: javaClass.simpleName

    /** Runs the block after each update. */
    fun onProgress(block: () -> Unit) {
        progress.add(block)
    }

    /** Runs the block with the name of each skeleton event fired while the action runs. */
    fun onEvent(block: (String) -> Unit) {
        events.add(block)
    }

    internal fun stepped() = progress.forEach { it() }

    open fun start() {}

    open fun update(dt: Float) {}

    open fun finish() {
        complete = true
    }

    fun isComplete(): Boolean = complete

    fun bind(script: ActorSpawnEvent) {
        owner = script
        if (events.isNotEmpty()) script.actor.spineObject.state.addListener(eventListener)
        startX = script.actor.worldX
        startZ = script.actor.worldZ
    }

    /** Called by the queue when the action is done: the actor's place, if it moved. */
    internal fun ended() {
        val a = owner?.actor ?: return
        a.spineObject.state.removeListener(eventListener)
        if (a.worldX != startX || a.worldZ != startZ) {
            Trace.log(a.name, String.format(java.util.Locale.ROOT, "at (%.1f, %.1f)", a.worldX, a.worldZ))
        }
    }

    /** Plays on; finishes when the clip on the track has completed and nothing is queued after it. */
    fun advanceTrack(track: Int, dt: Float) {
        if (!actor.spineObject.state.isBusy(track)) finish()
    }

    /** Plays on; when the clip on the track has played, runs the block and finishes. */
    fun doAfter(track: Int, dt: Float, block: () -> Unit = {}) {
        if (actor.spineObject.state.isBusy(track)) return
        block()
        finish()
    }

    /** Plays on; finishes once the condition holds. */
    fun waitUntil(dt: Float, condition: () -> Boolean) {
        if (condition()) finish()
    }

    fun finishIf(dt: Float, condition: () -> Boolean) = waitUntil(dt, condition)

    fun advanceTrackThen(track: Int, dt: Float, block: () -> Unit) = doAfter(track, dt, block)

    fun updateTrack(track: Int, dt: Float) = advanceTrack(track, dt)

    fun finishWhenAnimationEnds(track: Int, dt: Float) = advanceTrack(track, dt)

    /** Plays on the idle track 0 until its clip has played. */
    fun updateIdle(dt: Float) = advanceTrack(0, dt)

    fun applyFrameTime(dt: Float) = advanceTrack(0, dt)
}
