package app.cat

import app.actions.BaseAction
import app.actions.MoveToAction
import app.animal.behavior.ActorActivity
import app.animal.behavior.Animal
import app.animal.behavior.TargetScriptAnimal
import app.core.Direction
import app.digging.GrandpaFishing
import app.events.EventBus
import app.farm.ActorSpawnEvent
import app.farm.LandscapeContext
import app.interaction.InteractionEvent
import app.math.Vector2
import app.posture.Posture
import app.spine.SpineActor
import app.terrain.Terrain
import village.dogplay.FishingCatBehavior

/** The village's cat. */
class Cat(context: LandscapeContext) : Animal(context) {
    override fun idleAnims(): List<String> = listOf("idle/wash", "idle/look")
}

/** Where the cat lives. */
class CatActor(private val script: ActorSpawnEvent) {
    /** The cat's home point. */
    fun homePoint(s: ActorSpawnEvent): Vector2 = script.actor.landscape.villageModel.point("cat_home")
}

/** The cat sits down (or stands) and stays so for its clip. */
class CatSit(private val posture: Posture) : BaseAction() {
    override fun getName(): String = "posture ${posture.name.lowercase()}"

    override fun start() {
        (actor as Cat).setPosture(posture)
        script().getScriptState().play(0, if (posture == Posture.SIT) "sit" else "stand", false)
    }

    override fun update(dt: Float) = advanceTrack(0, dt)
}

/**
 * The cat at grandpa's fishing spot: while he fishes it waits for him to fall asleep, then asks him;
 * on his 1 it plays FishingCatBehavior with his fishing scene. With no one fishing it leaves.
 */
class CatFishing(cat: SpineActor) : ActorActivity("cat_fishing", cat), InteractionEvent, EventBus.EventListener<EventBus.EventData> {
    /** The spot beside grandpa's fishing place (spot 18): the cat's target. */
    class FishingSpot(level: Terrain.TerrainType) : TargetScriptAnimal(level) {
        override fun createScript(actor: SpineActor): ActorSpawnEvent = CatFishing(actor)

        override fun entryXAndDirection(activity: ActorSpawnEvent): Pair<Float, Int> {
            val x = activity.actor.landscape.villageModel.spot(18).x - 70f
            return Pair(x, if (x >= activity.actor.worldX) Direction.RIGHT else Direction.LEFT)
        }

        override fun instantPlacement(activity: ActorSpawnEvent): Pair<Vector2, Int> =
            Pair(Vector2(entryXAndDirection(activity).first, entryZ(activity)), Direction.RIGHT)
    }

    private val bus get() = actor.landscape.eventBus
    private var asked = false

    override fun onStart() = bus.subscribe("interaction_response", this)

    override fun onStop() = bus.unsubscribe(this)

    override fun onUpdate() {
        if (asked || !bus.hasState("fishing")) return finish()
        if (!bus.hasState("fishing_sleep")) return pause(500)
        asked = true
        bus.post(EventBus.EventData("interaction_request", this))
    }

    override fun onEvent(value: EventBus.EventData) {
        val fishing = value.getSender() as? GrandpaFishing ?: return
        if (value.getValue() == 1 && pair() == null) FishingCatBehavior(this, fishing)
    }
}
