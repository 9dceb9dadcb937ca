package app.actions

import app.math.Vector2

/** The walk to spot n, or to spot n plus an offset (exact: MOVE_OFFSET_EXACT). */
class DelayAction : MoveAction {
    constructor(spot: Int) : super(spot, MoveMode.MOVE)

    constructor(spot: Int, offset: Vector2, exact: Boolean) :
        super(spot, if (exact) MoveMode.MOVE_OFFSET_EXACT else MoveMode.MOVE_OFFSET) {
        setOffset(offset)
    }
}
