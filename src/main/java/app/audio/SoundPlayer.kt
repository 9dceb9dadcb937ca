package app.audio

import app.core.Trace
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.sound.Speaker

/** Plays the village's sounds, now or after a delay, placed at the actor that makes them. */
class SoundPlayer(private val source: DisplayObject, private val viewWidth: Float) {
    internal val speaker = Speaker()
    private val delayed = ArrayList<Pair<Long, String>>()

    fun play(name: String, loop: Boolean = false, volume: Float = 1f): MusicPlayer =
        MusicPlayer(this, speaker.start(name, loop, volume), name).also { updateSound(it) }

    fun playSound(name: String, loop: Boolean = false): MusicPlayer = play(name, loop)

    /** The sound's handle: its name. */
    fun loadSound(name: String): String = name

    fun mixer(): SoundPlayer = this

    fun playSoundDelayed(delayMs: Long, name: String) {
        delayed.add(Trace.timeMs + delayMs to name)
    }

    /** Pans the sound to where its actor stands in the view. */
    fun updateSound(music: MusicPlayer) {
        music.pan = (source.worldX / viewWidth * 2f - 1f).coerceIn(-1f, 1f)
    }

    fun placeSound(music: MusicPlayer) = updateSound(music)

    /** Starts the delayed sounds whose time has come. */
    fun tick() {
        val due = delayed.filter { it.first <= Trace.timeMs }
        delayed.removeAll(due)
        due.forEach { play(it.second) }
    }
}
