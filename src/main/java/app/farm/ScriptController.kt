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

    open fun createTrackEntry(trackIndex: Int, data: AnimationConfig): SpineTrackEntry {
        val cur = spine.state.getCurrent(trackIndex)
        if (cur != null && cur.animationName == data.name && !data.forceRestart && !data.add && !cur.isComplete()) return cur
        val locked = cur != null && !cur.isComplete() && !owner.canInterrupt(cur.animationName)
        val entry = spine.setAnimation(trackIndex, data.name, data.isLoop, data.add || locked)
        entry.timeScale = data.timeScale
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

    /** The clip on the track, or null. */
    fun current(track: Int): String? = spine.state.getCurrent(track)?.animationName
}
