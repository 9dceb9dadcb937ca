package app.audio

/** A started sound: it can be placed (pan) and stopped. */
class MusicPlayer internal constructor(private val player: SoundPlayer, private val handle: Int, val name: String) {
    /** -1 left of the view to 1 right of it. */
    var pan = 0f
        internal set

    var isStopped = false
        private set

    fun stop() {
        if (isStopped) return
        isStopped = true
        player.speaker.stop(handle, name)
    }
}
