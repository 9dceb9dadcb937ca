package app.farm

import app.animal.behavior.Animal
import app.digging.Grandpa
import app.dog.DogActor
import app.grandma.GrandmaActor
import app.math.Vector2
import app.scene.SceneHelper
import app.spine.SpineActor
import app.terrain.Terrain
import rs.lib.mp.spine.SpineObject

/** The village: its terrains, spots, points and bench, its actors and its scene helper, read from the layout file. */
class VillageLifePart(private val landscape: VillageLandscape, layout: String) {
    private val terrains = LinkedHashMap<Terrain.TerrainType, Terrain>()
    private val points = HashMap<String, Vector2>()
    private val spotPositions = HashMap<Int, Vector2>()
    private val actors = HashMap<String, SpineActor>()
    private val actorTerrains = HashMap<SpineActor, Terrain.TerrainType>()
    private val away = HashSet<SpineActor>()
    private var viewportWidth = 1600f
    var viewport = Viewport(1600f, 900f)
        private set
    private val seats = HashMap<ActorKind, Float>()
    private val frames = HashMap<Int, List<Int>>()
    private val places = HashMap<String, Vector2>()
    private val entries = HashMap<Int, Vector2>()

    @get:JvmName("sceneHelperProperty")
    val sceneHelper = SceneHelper(this)

    init {
        val lines = checkNotNull(javaClass.getResourceAsStream(layout)) { "no layout $layout" }
            .bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        for (f in lines.map { it.split(Regex("\\s+")) }) {
            when (f[0]) {
                "viewport" -> {
                    viewportWidth = f[1].toFloat()
                    viewport = Viewport(viewportWidth, f[2].toFloat())
                }
                "terrain" -> terrains[Terrain.TerrainType.valueOf(f[1])] = Terrain(Terrain.TerrainType.valueOf(f[1]), f[2].toFloat(), f[3].toInt())
                "point" -> points[f[1]] = Vector2(f[2].toFloat(), f[3].toFloat())
                "spot" -> spotPositions[f[1].toInt()] = Vector2(f[2].toFloat(), f[3].toFloat())
                "seat" -> seats[ActorKind.valueOf(f[1])] = f[2].toFloat()
                "entry" -> entries[f[1].toInt()] = Vector2(f[2].toFloat(), f[3].toFloat())
                "place" -> places[f[1]] = Vector2(f[2].toFloat(), f[3].toFloat())
                "frames" -> frames[f[1].toInt()] = f.drop(2).map { it.toInt() }
                "actor" -> addActor(f)
                "passage" -> addPassage(f)
            }
        }
        terrains.values.toList().zipWithNext { below, above ->
            below.upper = above
            above.lower = below
        }
        terrains.values.forEach { landscape.getContent().addChild(it.container()) }
        actors.values.filter { it !in away }.forEach { a -> terrain(actorTerrains.getValue(a)).container().addChild(a) }
    }

    @get:JvmName("benchProperty")
    val bench = Bench(seats)

    val chickens = Chickens(this)

    private fun addActor(f: List<String>) {
        val context = landscape.context
        val a: SpineActor = when (f[1]) {
            "dog" -> DogActor(context)
            "grandpa" -> Grandpa(context)
            "grandma" -> GrandmaActor(context)
            "cat" -> app.cat.Cat(context)
            "sled" -> SledActor(context)
            else -> SpineActor(context)
        }
        a.name = f[1]
        a.setSkeleton(f[2])
        val type = Terrain.TerrainType.valueOf(f[3])
        actorTerrains[a] = type
        (a as? Animal)?.moveToTerrain(type)
        a.worldX = f[4].toFloat()
        a.worldZ = f[5].toFloat()
        a.direction = f[6].toInt()
        if (f.getOrNull(7) == "away") away.add(a) else a.loaded()
        actors[f[1]] = a
    }

    private fun addPassage(f: List<String>) {
        val from = terrains.getValue(Terrain.TerrainType.valueOf(f[1]))
        val passage = Terrain.Passage(SpineObject(f[3], f[3]), Vector2(f[4].toFloat(), f[5].toFloat()))
        if (f[2] == "up") from.upperPassage = passage else from.lowerPassage = passage
    }

    fun terrain(type: Terrain.TerrainType): Terrain = terrains.getValue(type)

    /** Puts an actor that was away into the village, on its terrain, where it stands. */
    fun spawn(actor: SpineActor) {
        actor.isVisible = true
        terrain(actorTerrains.getValue(actor)).container().addChild(actor)
        actor.trace("spawned at ${actor.worldPositionXZ}")
    }

    fun terrains(): Collection<Terrain> = terrains.values

    /** The terrain in the grid row. */
    fun terrainAtRow(row: Int): Terrain = checkNotNull(terrains.values.find { it.gridY() == row }) { "no terrain in row $row" }

    /** The actors' cells: find(name) is at the actor's x and its terrain's grid row. */
    fun cellMap(): VillageLifePart = this

    fun find(name: String): Landmark =
        actor(name).let { Landmark(Vector2(it.worldX, terrain(actorTerrains.getValue(it)).gridY().toFloat())) }

    fun point(name: String): Vector2 = points.getValue(name).copy()

    fun pointOrNull(name: String): Vector2? = points[name]?.copy()

    /** A numbered spot (x, z). */
    fun spot(n: Int): Vector2 = checkNotNull(spotPositions[n]) { "no spot $n in the layout" }.copy()

    fun actor(name: String): SpineActor = actors.getValue(name)

    /** The spots of frame-id path n. */
    fun frameIds(n: Int): List<Int> = frames.getValue(n)

    /** The points on an actor, as it faces: x mirrored when it faces left, y up negative. */
    inner class Place(private val actor: SpineActor) {
        fun getPoint(name: String): Vector2 {
            val p = places.getValue(name)
            return Vector2(actor.worldX + p.x * app.core.Direction.xSign(actor.direction), actor.worldY + p.y)
        }
    }

    /** The numbered spots as landmarks. */
    inner class Spots {
        fun at(n: Int): Landmark = Landmark(spot(n))

        fun getSpot(n: Int): Landmark = at(n)

        fun getNode(n: Int): Landmark = at(n)

        fun get(n: Int): Landmark = at(n)
    }

    class Landmark(private val position: Vector2) {
        fun getPosition(): Vector2 = position.copy()

        fun position(): Vector2 = position.copy()
    }

    val spots = Spots()

    /** The village's level, 0 to 1 (--level). */
    var level = 0.5f

    /** The season (--season). */
    var season = SeasonInfo("summer")

    /** A path entry: where a walk onto the paths begins. */
    class Entry(val anchor: Vector2) {
        fun getPosition(): Vector2 = anchor.copy()
    }

    /** Walk paths through the spots, and the numbered path entries. */
    inner class PathWalker {
        fun next(ids: List<Int>): SpotPath = SpotPath(ids)

        fun findPath(ids: List<Int>): SpotPath = SpotPath(ids)

        fun get(n: Int): Entry = Entry(checkNotNull(entries[n]) { "no path entry $n" })

        fun getEntry(n: Int): Entry = get(n)
    }

    val pathWalker = PathWalker()

    @get:JvmName("pathWalkerProperty")
    val pathWalkerResult: PathWalker get() = pathWalker

    fun getPathWalkerResult(): PathWalker = pathWalker

    /** The pig run's two frame-id lists, each from beyond the view's left edge to beyond its right. */
    fun getFirstFrameIds(): List<Int> = frameIds(1)

    fun getSecondFrameIds(): List<Int> = frameIds(3)

    fun getPig(): SpineActor = actor("pig")

    /** The village's skeleton actors by kind. */
    val spineRegistry: VillageLifePart get() = this

    /** The stick, put into the village if it was away; onSpawned runs once it has loaded. */
    fun getOrCreateStick(onSpawned: (SpineActor) -> Unit = {}): SpineActor {
        val stick = actor("stick")
        if (!stick.isSpawned) spawn(stick)
        stick.onLoaded { onSpawned(it) }
        return stick
    }

    fun getViewportWidth(): Float = viewportWidth

    fun getSceneHelper(): SceneHelper = sceneHelper

    fun getBench(): Bench = bench

    fun getBenchController(): Bench = bench

    @get:JvmName("dogProperty")
    val dog: DogActor get() = actor("dog") as DogActor

    fun getDog(): DogActor = dog

    fun getGrandpa(): Grandpa = actor("grandpa") as Grandpa

    fun grandpa(): Grandpa = getGrandpa()

    fun getGrandma(): GrandmaActor = actor("grandma") as GrandmaActor

    fun grandma(): GrandmaActor = getGrandma()
}
