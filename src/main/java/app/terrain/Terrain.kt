package app.terrain

import app.math.Vector2
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.spine.SpineObject

/**
 * A walkable band of the village at one depth, with its display container and the passages that
 * join it to the terrain above (3, up) and below (4, down).
 */
class Terrain(private val type: TerrainType, private val depth: Float, private val gridY: Int) {
    enum class TerrainType(private val label: String) {
        UNDEF("undef"), ROAD("road"), TREE("tree"), BACKYARD("backyard");

        fun index(): Int = ordinal

        fun label(): String = label
    }

    /** A passage: its skeleton plays the way through, and the walker comes out at the exit point. */
    class Passage(private val skeleton: SpineObject, private val exitPoint: Vector2) {
        fun skeleton(): SpineObject = skeleton

        fun exitPoint(): Vector2 = exitPoint
    }

    private val container = DisplayObject().apply { name = "terrain_${type.label()}" }
    internal var upper: Terrain? = null
    internal var lower: Terrain? = null
    internal var upperPassage: Passage? = null
    internal var lowerPassage: Passage? = null

    fun type(): TerrainType = type

    /** The z of the terrain's walking line. */
    fun depth(): Float = depth

    fun gridY(): Int = gridY

    fun getY(): Float = depth

    fun container(): DisplayObject = container

    fun upperTerrain(): Terrain = checkNotNull(upper) { "no terrain above ${type.label()}" }

    fun lowerTerrain(): Terrain = checkNotNull(lower) { "no terrain below ${type.label()}" }

    fun upperPassage(): Passage? = upperPassage

    fun lowerPassage(): Passage? = lowerPassage
}
