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

    /** The clip on the track, or null. */
    fun current(track: Int): String? = spine.state.getCurrent(track)?.animationName
}
