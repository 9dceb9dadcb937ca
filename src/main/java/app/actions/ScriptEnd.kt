package app.actions

/** Ends the script's part of its pair script, or the script when it is in none. */
class ScriptEnd : BaseAction() {
    override fun getName(): String = "end of part"

    override fun start() {
        finish()
        script().endPart()
    }
}

/** Clears what is queued on the actor's tracks; the clip playing on track 0 plays on. */
class ClearAnims : BaseAction() {
    override fun getName(): String = "clear anims"

    override fun start() {
        val state = actor.spineObject.state
        state.clearQueued(0)
        (1 until state.tracks.size).forEach { state.clearTrack(it) }
        finish()
    }
}
