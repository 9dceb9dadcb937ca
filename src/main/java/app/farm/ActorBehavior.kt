package app.farm

import app.core.Direction
import app.math.Vector2
import app.spine.SpineActor

/**
 * A walk target whose script runs on arrival (createScript), then the walker leaves by an exit. A
 * target at a path entry stands at the entry's anchor plus the offsets, facing its start direction;
 * one in a grid row stands at the key actor's x, on the line of the terrain that many rows from the
 * key actor's cell (1: its own row), plus the offsets.
 */
open class ActorBehavior : ActionSettings() {
    private val exits = listOf(
        OutDirection(Direction.RIGHT, setOf(Direction.RIGHT)),
        OutDirection(Direction.LEFT, setOf(Direction.LEFT)),
    )
    private var index = -1
    private var offsetX = 0f
    private var offsetY = 0f
    private var gridY: Int? = null
    private var facing = 0

    override fun outDirections(): List<OutDirection> = exits

    /** The script to run at the target. */
    open fun createScript(actor: SpineActor): ActorSpawnEvent = error("$this has no script")

    /** Whether a subclass gives a script. */
    fun hasScript(): Boolean =
        javaClass.getMethod("createScript", SpineActor::class.java).declaringClass != ActorBehavior::class.java

    /** The path entry the target stands at. */
    fun setIndex(n: Int) {
        index = n
    }

    fun setSpotIndex(n: Int) = setIndex(n)

    fun getSpotIndex(): Int = index


    fun setOffsetX(x: Float) {
        offsetX = x
    }

    /** The z offset from the entry's anchor. */
    fun setOffsetY(y: Float) {
        offsetY = y
    }

    fun setOffsetY(y: Int) = setOffsetY(y.toFloat())

    fun setHeight(h: Float) = setOffsetY(h)

    /** The grid row, counted from the key actor's cell. */
    fun setGridY(rows: Float) {
        gridY = rows.toInt()
    }

    override fun setDirection(direction: Int) {
        facing = direction
        super.setDirection(direction)
    }

    fun setStartDirection(direction: Int) = setDirection(direction)

    fun getDirection(): Int = facing

    /** The script starts on arrival, and again after a run that ended with its part of a game. */
    fun setActive(b: Boolean) = setLooping(b)

    fun setAutoStart(b: Boolean) = setActive(b)

    /** The actor whose cell the grid rows are counted from: grandpa, whom the village's games are placed around. */
    fun actorKey(): String = "grandpa"

    private fun entry(activity: ActorSpawnEvent): Vector2? {
        val village = activity.actor.landscape.villageModel
        if (index >= 0) return village.pathWalker.get(index).anchor
        val rows = gridY ?: return null
        val cell = village.cellMap().find(actorKey()).position()
        return Vector2(cell.x, village.terrainAtRow(cell.coords()[1].toInt() + rows - 1).depth())
    }

    override fun entryXAndDirection(activity: ActorSpawnEvent): Pair<Float, Int> {
        val at = entry(activity) ?: return super.entryXAndDirection(activity)
        val x = at.x + offsetX
        return Pair(x, if (x >= activity.actor.worldX) Direction.RIGHT else Direction.LEFT)
    }

    override fun entryZ(activity: ActorSpawnEvent): Float =
        entry(activity)?.let { it.y + offsetY } ?: super.entryZ(activity)

    override fun instantPlacement(activity: ActorSpawnEvent): Pair<Vector2, Int> =
        if (entry(activity) == null) super.instantPlacement(activity)
        else Pair(Vector2(entryXAndDirection(activity).first, entryZ(activity)), if (facing != 0) facing else activity.actor.direction)

    override fun toString(): String {
        val at = if (index >= 0) "task at entry $index" else if (gridY != null) "task in row $gridY from ${actorKey()}" else return super.toString()
        return at + if (isLooping()) " (starts)" else ""
    }
}
