package app.farm

import app.core.Trace
import app.events.EventBus
import app.spine.SpineActor
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.pixi.Renderer

/**
 * The landscape: its display content (a container per terrain, the actors in them), the village
 * model built from the layout file, and the frame loop.
 */
class VillageLandscape(layout: String = "/village.txt") : DisplayObject() {
    @get:JvmName("contextProperty")
    val context = LandscapeContext(this)
    private val renderer = Renderer()
    private val content = DisplayObject().apply { name = "content" }
    val villageModel: VillageLifePart
    val eventBus = EventBus()
    private val weather = Weather(eventBus)

    /** The hour of the day (--hour). */
    var hour = 12.0
    val light = Light { hour }
    val stage = rs.lib.mp.pixi.Stage()
    private val loading = ArrayList<SpineActor>()

    init {
        physics.PhysicsManager.reset()
        name = "landscape"
        addChild(content)
        villageModel = VillageLifePart(this, layout)
    }

    fun getContent(): DisplayObject = content

    fun getContainer(): DisplayObject = content

    val villageData: VillageLifePart get() = villageModel

    fun getVillageLifePart(): VillageLifePart = villageModel

    fun getBench(): Bench = villageModel.bench

    fun getBenchLocator(): Bench = villageModel.bench

    fun getChickens(): Chickens = villageModel.chickens

    fun seasonInfo(): SeasonInfo = villageModel.season

    fun getPathFinder(): VillageLifePart.PathWalker = villageModel.pathWalker

    fun getSledActor(): SledActor = villageModel.actor("sled") as SledActor

    /** Built and not disposed. */
    fun isReady(): Boolean = !isDisposed

    /** Every skeleton actor in the display tree. */
    fun actors(): List<SpineActor> {
        val found = ArrayList<SpineActor>()
        fun walk(o: DisplayObject) {
            if (o is SpineActor) found.add(o)
            o.children.toList().forEach { walk(it) }
        }
        walk(content)
        return found
    }

    /** The actor's skeleton loads by the next frame. */
    fun requestLoad(actor: SpineActor) {
        if (actor !in loading) loading.add(actor)
    }

    /** One frame of dtMs milliseconds: the loads that were asked for, then every actor. */
    fun tick(dtMs: Long) {
        Trace.timeMs += dtMs
        val loaded = loading.toList()
        loading.clear()
        loaded.forEach { it.loaded() }
        actors().forEach { it.tick(dtMs) }
        physics.PhysicsManager.getEngine().getWorld().step(dtMs / 1000f)
    }

    fun getRenderer(): Renderer = renderer

    fun getWeather(): Weather = weather

    /** Where the landscape's art lies. */
    fun getResourcePath(): String = "/landscape"

    fun getContext(): LandscapeContext = context

    /** Lets go of the art a scene loaded. */
    fun releaseResources() = Trace.log(name, "resources released")
}
