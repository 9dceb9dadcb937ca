package app.actions

import app.core.Direction

/** Turns the actor to face the direction, playing the turn clip once when it has to turn. */
open class Turn(private val direction: Int) : BaseAction() {
    override fun getName(): String = "turn ${Direction.nameOf(direction)}"

    override fun start() {
        if (actor.direction == direction) {
            finish()
            return
        }
        actor.motion.stop()
        actor.direction = direction
        val clip = if (!actor.motion.isTurnEnabled()) null else script().resolveWalkAnim(script().getScriptState().current(0) ?: "", true)
        if (clip == null) finish() else script().getScriptState().play(0, clip, false)
    }

    override fun update(dt: Float) = advanceTrack(0, dt)
}

/** Faces the direction at once. */
class ChangeDirection(private val direction: Int) : BaseAction() {
    override fun getName(): String = "face ${Direction.nameOf(direction)}"

    override fun start() {
        actor.direction = direction
        finish()
    }
}
