package app.actions

import app.math.Vector2

/**
 * Walks to a numbered spot: MOVE to the spot itself, MOVE_OFFSET to the spot plus setOffset's offset,
 * MOVE_OFFSET_EXACT to the spot plus setTarget's offset. A walk to an offset is a step beside the
 * spot: the actor keeps his facing.
 */
open class MoveAction(private val spot: Int, private val mode: MoveMode) : MoveToAction(Vector2(0f)) {
    enum class MoveMode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    typealias Mode = MoveMode

    private var offset = Vector2(0f)

    fun setOffset(v: Vector2) {
        offset = v.copy()
    }

    fun setTarget(v: Vector2) = setOffset(v)

    override fun getName(): String = "walk to spot $spot" + if (mode != MoveMode.MOVE) " $offset" else ""

    override fun start() {
        val at = actor.landscape.villageModel.spot(spot)
        moveTo(if (mode == MoveMode.MOVE) at else at.plus(offset))
        if (mode != MoveMode.MOVE) setIgnoreDirection(true)
        super.start()
    }
}
