package app.dog

import app.actions.MoveAction
import app.actions.SleepAction
import app.animal.behavior.ActorActivity
import app.digging.GrandpaBench
import app.events.EventBus
import app.farm.ActorKind
import app.follow.Person
import app.grandma.GrandmaBench
import app.math.Vector2
import app.spine.SpineActor
import village.dogplay.PettingBehavior

/**
 * The dog by the bench: it comes to the bench, lies down and asks the human of the given kind on the
 * bench to pet it; on a 1 it plays PettingBehavior with that bench scene, else it asks again later.
 */
class DogBehaviorScenario(dog: SpineActor, private val human: ActorKind) :
    ActorActivity("dog_bench", dog), Person, EventBus.EventListener<EventBus.EventData> {
    /** Lies down in its place (true) or gets up. */
    inner class BedBehavior(lie: Boolean) : SleepAction(if (lie) "lie/lie_down" else "lie/get_up")

    /** One of the petting clips, played once. */
    inner class PetAction(anim: String) : SleepAction(anim)

    private val bus get() = actor.landscape.eventBus
    private var petted = false

    override fun getKind(): ActorKind = human

    override fun onStart() {
        bus.subscribe("interaction_response", this)
        addAction(MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET).apply { setOffset(Vector2(0f, 80f)) })
        addAction(BedBehavior(true))
    }

    override fun onStop() = bus.unsubscribe(this)

    override fun onUpdate() {
        if (petted) return finish()
        bus.post(EventBus.EventData("interaction_request", this))
        if (!petted) pause(2000)
    }

    override fun onEvent(value: EventBus.EventData) {
        val bench = value.getSender() ?: return
        if (value.getValue() != 1 || petted || !(bench is GrandpaBench || bench is GrandmaBench)) return
        petted = true
        PettingBehavior(this, bench, human)
    }
}
