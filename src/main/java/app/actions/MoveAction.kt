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
    private var legs = emptyList<Vector2>()
    private var leg = 0

    /** The leg of the route being walked, from 1. */
    fun leg(): Int = leg

    fun setOffset(v: Vector2) {
        offset = v.copy()
    }

    fun setTarget(v: Vector2) = setOffset(v)

    override fun getName(): String = "walk to spot $spot" + if (mode != MoveMode.MOVE) " $offset" else ""

    override fun start() {
        val village = actor.landscape.villageModel
        legs = script().route(spot).map { village.spot(it) }
        if (mode != MoveMode.MOVE) legs = legs.dropLast(1) + legs.last().plus(offset)
        leg = 1
        moveTo(legs[0])
        if (mode != MoveMode.MOVE) setIgnoreDirection(true)
        super.start()
    }

    override fun nextLeg(): Boolean {
        if (leg >= legs.size) return false
        moveTo(legs[leg++])
        return true
    }
}
