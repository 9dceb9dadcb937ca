package app.farm

import app.core.Direction
import app.math.Vector2
import app.terrain.Terrain

/**
 * A walk target: a point (x, z), or an x on a terrain whose depth gives z, with the facing to take
 * there, the movement's acceleration, deceleration and max speed (metres per second), and the exits
 * the walker may take when it is done.
 */
open class ActionSettings protected constructor() {
    private var x = 0f
    private var z = Float.NaN
    private var terrainType = Terrain.TerrainType.UNDEF
    private var facing = 0
    private var looping = false
    private var attached = false
    private var intermediate = false
    private var continuous = false

    constructor(x: Float, z: Float) : this() {
        this.x = x
        this.z = z
    }

    constructor(x: Float, terrainType: Terrain.TerrainType) : this() {
        this.x = x
        this.terrainType = terrainType
    }

    /** An exit: the direction to leave by, allowed when the walker faces one of the given ways. */
    class OutDirection(private val direction: Int, private val from: Set<Int>) {
        fun allows(facing: Int): Boolean = facing in from

        fun direction(): Int = direction

        override fun toString(): String = Direction.nameOf(direction)
    }

    fun x(): Float = x

    fun z(): Float = z

    protected fun setX(x: Float) {
        this.x = x
    }

    fun terrainType(): Terrain.TerrainType = terrainType

    fun setTerrainType(type: Terrain.TerrainType) {
        terrainType = type
    }

    /** The facing at the target; 0 keeps the walker's own. */
    open fun setDirection(direction: Int) {
        facing = direction
    }

    fun setLooping(b: Boolean) {
        looping = b
    }

    fun isLooping(): Boolean = looping

    fun setAttached(b: Boolean) {
        attached = b
    }

    /** A leg of a longer walk, not its end. */
    fun setIntermediate(b: Boolean) {
        intermediate = b
    }

    /** The walk flows on into the next one: no slowing down at the end. */
    fun setContinuous(b: Boolean) {
        continuous = b
    }

    open fun outDirections(): List<OutDirection> = emptyList()

    open fun acceleration(): Float = 2f

    open fun deceleration(): Float = if (continuous) 0f else 2f

    open fun maxSpeed(): Float = 1.5f

    /** The entry z; a target on a terrain takes the terrain's depth. */
    open fun entryZ(activity: ActorSpawnEvent): Float =
        if (!z.isNaN()) z else activity.actor.landscape.villageModel.terrain(terrainType).depth()

    /** The entry x, and the direction of the walk there. */
    open fun entryXAndDirection(activity: ActorSpawnEvent): Pair<Float, Int> {
        val x = x()
        return Pair(x, if (x >= activity.actor.worldX) Direction.RIGHT else Direction.LEFT)
    }

    /** Where and how the walker stands when it is placed at once. */
    open fun instantPlacement(activity: ActorSpawnEvent): Pair<Vector2, Int> =
        Pair(Vector2(x(), entryZ(activity)), if (facing != 0) facing else activity.actor.direction)

    override fun toString(): String =
        "target(${x()}, ${if (z.isNaN()) terrainType.label() else z}" +
            (if (intermediate) ", leg" else "") + (if (looping) ", looping" else "") + (if (attached) ", attached" else "") + ")"
}
