package app.actions

import app.core.Direction

/** Turns the actor round: at once when instant, else with the turn clip. */
class RotateAction : BaseAction() {
    private var instant = false

    fun setInstant(b: Boolean) {
        instant = b
    }

    override fun getName(): String = if (instant) "rotate at once" else "rotate"

    override fun start() {
        actor.direction = Direction.opposite(actor.direction)
        if (instant) finish() else script().getScriptState().play(0, "rotation/0", false)
    }

    override fun update(dt: Float) = advanceTrack(0, dt)
}
