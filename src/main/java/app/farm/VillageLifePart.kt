package app.farm

import app.dog.DogActor
import app.math.Vector2
import app.spine.SpineActor
import app.terrain.Terrain
import rs.lib.mp.spine.SpineObject

/** The village: its terrains, spots and points, and its actors, read from the layout file. */
class VillageLifePart(private val landscape: VillageLandscape, layout: String) {
    private val terrains = LinkedHashMap<Terrain.TerrainType, Terrain>()
    private val points = HashMap<String, Vector2>()
    private val actors = HashMap<String, SpineActor>()
    private val actorTerrains = HashMap<SpineActor, Terrain.TerrainType>()

    init {
        val lines = checkNotNull(javaClass.getResourceAsStream(layout)) { "no layout $layout" }
            .bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        for (f in lines.map { it.split(Regex("\\s+")) }) {
            when (f[0]) {
                "terrain" -> terrains[Terrain.TerrainType.valueOf(f[1])] = Terrain(Terrain.TerrainType.valueOf(f[1]), f[2].toFloat(), f[3].toInt())
                "point" -> points[f[1]] = Vector2(f[2].toFloat(), f[3].toFloat())
                "actor" -> addActor(f)
                "passage" -> addPassage(f)
            }
        }
        val order = terrains.values.toList()
        order.zipWithNext { below, above ->
            below.upper = above
            above.lower = below
        }
        order.forEach { landscape.getContent().addChild(it.container()) }
        actors.values.forEach { a -> terrainOf(a).container().addChild(a) }
    }

    private fun terrainOf(a: SpineActor): Terrain = terrain(actorTerrains.getValue(a))

    private fun addActor(f: List<String>) {
        val context = landscape.context
        val a: SpineActor = when (f[1]) {
            "dog" -> DogActor(context)
            else -> SpineActor(context)
        }
        a.name = f[1]
        a.setSkeleton(f[2])
        val type = Terrain.TerrainType.valueOf(f[3])
        actorTerrains[a] = type
        (a as? app.animal.behavior.Animal)?.moveToTerrain(type)
        a.worldX = f[4].toFloat()
        a.worldZ = f[5].toFloat()
        a.direction = f[6].toInt()
        actors[f[1]] = a
    }

    private fun addPassage(f: List<String>) {
        val from = terrains.getValue(Terrain.TerrainType.valueOf(f[1]))
        val passage = Terrain.Passage(SpineObject(f[3], f[3]), Vector2(f[4].toFloat(), f[5].toFloat()))
        if (f[2] == "up") from.upperPassage = passage else from.lowerPassage = passage
    }

    fun terrain(type: Terrain.TerrainType): Terrain = terrains.getValue(type)

    fun point(name: String): Vector2 = points.getValue(name).copy()

    fun actor(name: String): SpineActor = actors.getValue(name)

    val dog: DogActor get() = actor("dog") as DogActor
}
