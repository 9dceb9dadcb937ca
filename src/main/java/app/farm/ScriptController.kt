package app.farm

import app.spine.AnimationConfig
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays a script's clips on its actor's skeleton. Every clip goes through createTrackEntry, which
 * asks the script for the mix time and whether the current clip may be cut; one that may not is
 * followed rather than cut.
 */
open class ScriptController(private val script: ActorScript) {
    private val owner: ActorSpawnEvent get() = script as ActorSpawnEvent

    val spine: SpineObject get() = owner.actor.spineObject

    val state: rs.lib.mp.spine.SpineAnimationState get() = spine.state

    open fun createTrackEntry(trackIndex: Int, data: AnimationConfig): SpineTrackEntry {
        val cur = spine.state.getCurrent(trackIndex)
        if (cur != null && cur.animationName == data.name && !data.forceRestart && !data.add && (cur.isLoop || !cur.isComplete())) return cur
        val locked = cur != null && !cur.isComplete() && !owner.canInterrupt(cur.animationName)
        val between = if (cur == null || data.add) null else owner.getTransitionAnimations(cur.animationName, data.name)
        between?.forEachIndexed { i, clip -> spine.setAnimation(trackIndex, clip, false, locked || i > 0) }
        val entry = spine.setAnimation(trackIndex, data.name, data.isLoop, data.add || locked || between != null)
        entry.timeScale = data.timeScale * owner.getAnimationSpeed(trackIndex, data.name)
        if (entry.timeScale != 1f) app.core.Trace.log(owner.actor.name, "clip $trackIndex ${data.name} at speed ${entry.timeScale}")
        if (cur != null) entry.mixDuration = owner.getTransitionTime(cur.animationName, data.name)
        return entry
    }

    fun play(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry? =
        createTrackEntry(track, AnimationConfig(name, loop, add = add))

    fun playAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry? = play(track, name, loop, add)

    fun start(track: Int, name: String, loop: Boolean): SpineTrackEntry? = play(track, name, loop)

    fun play(track: Int, config: AnimationConfig): SpineTrackEntry? = createTrackEntry(track, config)

    fun set(track: Int, config: AnimationConfig): SpineTrackEntry? = createTrackEntry(track, config)

    /** The skeleton's playback speed. */
    fun setAnimationSpeed(speed: Float) {
        spine.timeScale = speed
    }

    /** The current entries per track. */
    fun getTracks(): Array<SpineTrackEntry?> = spine.trackEntries

    fun getTrackEntries(): Array<SpineTrackEntry?> = spine.trackEntries

    /** What plays on each track: the entries. */
    fun actions(): Array<SpineTrackEntry?> = spine.trackEntries

    fun setAnimation(track: Int, name: String, loop: Boolean, add: Boolean = false): SpineTrackEntry? = play(track, name, loop, add)

    fun setAnimation(track: Int, config: AnimationConfig): SpineTrackEntry? = createTrackEntry(track, config)

    private var speedProvider: ((String, Float) -> Float)? = null

    /** The speed function of the clips: NaN for a clip whose speed it leaves alone. */
    fun setSpeedProvider(provider: (String, Float) -> Float) {
        speedProvider = provider
    }

    fun setSpeedFunction(provider: (String, Float) -> Float) = setSpeedProvider(provider)

    fun setAnimationSpeedProvider(provider: (String, Float) -> Float) = setSpeedProvider(provider)

    /** The walk speed, metres per second. */
    fun getWalkSpeed(): Float = owner.actor.motion.walkSpeed

    fun setWalkSpeed(speed: Float) {
        owner.actor.motion.walkSpeed = speed
    }

    fun getBaseSpeed(): Float = getWalkSpeed()

    fun getSpeedFactor(): Float = owner.actor.motion.speedFactor

    fun getGait(): String = owner.actor.motion.gait

    /** The speed the clip on track 0 gives right now: the speed function's answer (NaN: none), else the gait's speed. */
    fun getSpeed(): Float {
        val base = owner.actor.motion.gaitSpeed()
        val clip = current(0) ?: return base
        return speedProvider?.invoke(clip, base) ?: base
    }

    /** The speed of a walk now: the speed function's, unless it leaves the clip alone. */
    fun walkSpeed(): Float = getSpeed().takeUnless { it.isNaN() } ?: owner.actor.motion.gaitSpeed()

    fun getMoveSpeed(): Float = getSpeed()

    fun setTimeScale(scale: Float) = setAnimationSpeed(scale)

    /** The clip names per track. */
    fun getAnimationNames(): Array<String?> = spine.animations

    fun getTrackAnimations(): Array<String?> = spine.animations

    /** The prefix of the pose clips, as in "rotation/0". */
    fun getPosePrefix(): String = "rotation"

    /** The clip on the track, or null. */
    fun current(track: Int): String? = spine.state.getCurrent(track)?.animationName
}
