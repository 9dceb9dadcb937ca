package app.farm

import app.core.Direction
import app.math.Vector2
import app.spine.SpineActor

/**
 * A walk target whose script runs on arrival (createScript), then the walker leaves by an exit. A
 * target at a path entry stands at the entry's anchor plus the offsets, facing its start direction.
 */
open class ActorBehavior : ActionSettings() {
    private val exits = listOf(
        OutDirection(Direction.RIGHT, setOf(Direction.RIGHT)),
        OutDirection(Direction.LEFT, setOf(Direction.LEFT)),
    )
    private var index = -1
    private var offsetX = 0f
    private var offsetY = 0f
    private var gridY = 0
    private var facing = 0
    private var active = false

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

    val animId: Int get() = index

    fun setOffsetX(x: Float) {
        offsetX = x
    }

    /** The z offset from the entry's anchor. */
    fun setOffsetY(y: Float) {
        offsetY = y
    }

    fun setOffsetY(y: Int) = setOffsetY(y.toFloat())

    fun setHeight(h: Float) = setOffsetY(h)

    /** Rows of the ground's grid further back, each [ROW] units. */
    fun setGridY(rows: Int) {
        gridY = rows
    }

    override fun setDirection(direction: Int) {
        facing = direction
        super.setDirection(direction)
    }

    fun setStartDirection(direction: Int) = setDirection(direction)

    fun getDirection(): Int = facing

    /** The script starts on arrival. */
    fun setActive(b: Boolean) {
        active = b
    }

    fun setAutoStart(b: Boolean) = setActive(b)

    /** The key the village's cell map knows the walker by: the actor's name. */
    fun actorKey(): String = "grandpa"

    private fun entry(activity: ActorSpawnEvent): Vector2? =
        if (index < 0) null else activity.actor.landscape.villageModel.pathWalker.get(index).anchor

    override fun entryXAndDirection(activity: ActorSpawnEvent): Pair<Float, Int> {
        val at = entry(activity) ?: return super.entryXAndDirection(activity)
        val x = at.x + offsetX
        return Pair(x, if (x >= activity.actor.worldX) Direction.RIGHT else Direction.LEFT)
    }

    override fun entryZ(activity: ActorSpawnEvent): Float =
        entry(activity)?.let { it.y + offsetY - gridY * ROW } ?: super.entryZ(activity)

    override fun instantPlacement(activity: ActorSpawnEvent): Pair<Vector2, Int> =
        if (index < 0) super.instantPlacement(activity)
        else Pair(Vector2(entryXAndDirection(activity).first, entryZ(activity)), if (facing != 0) facing else activity.actor.direction)

    override fun toString(): String = if (index < 0) super.toString() else "task at entry $index" + if (active) " (starts)" else ""

    companion object {
        const val ROW = 10f
    }
}
