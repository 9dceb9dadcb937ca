package app.grandma

import app.actions.MoveAction
import app.actions.SleepAction
import app.digging.BaseScenario
import app.digging.GrandpaBench
import app.events.EventBus
import app.farm.ActorKind
import app.follow.Person
import app.math.Vector2
import app.util.RandomSource
import village.dogplay.ActorPairScript.StartCallback
import village.dogplay.BenchSleepCycle
import village.dogplay.BenchSleepEnd

/**
 * Grandma on the bench: she walks to her seat and idles there. She answers another's interaction
 * request with 1 while she can; while grandpa's bench scene stands she asks him until they have played
 * one pair, and on his 1 she sleeps along with him (BenchSleepCycle) or wakes him (BenchSleepEnd):
 * pick 0 or 1, else her own.
 */
class GrandmaBench(actor: GrandmaActor, private val pick: Int? = null) :
    BaseScenario("grandma_bench", actor), EventBus.EventListener<EventBus.EventData> {
    companion object {
        private val sleepAnims = arrayOf("bench/sleep_start", "bench/sleep_idle", "bench/sleep_reaction", "bench/sleep_finish")

        /** Her four sleep clips on the bench. */
        fun sleepAnimNames(): Array<String> = sleepAnims
    }

    /** One of grandma's clips, played once. */
    inner class GrandmaAnim(anim: String) : SleepAction(anim)

    /** Her petting clip, played once. */
    inner class PetAction(anim: String) : SleepAction(anim)

    override fun registerListeners() {
        eventBus().subscribe("interaction_request", this)
        eventBus().subscribe("interaction_response", this)
    }

    override fun removeListeners() {
        super.removeListeners()
        eventBus().unsubscribe(this)
    }

    override fun startScene() {
        if (!actor.isSpawned) village().spawn(actor)
        val seat = Vector2(getLandscape().getBenchLocator().getSeatX(actor), 65f)
        // Start type 1 places her straight at her seat.
        if (isStartType(1)) placeAtLocation(34, seat)
        else addAction(MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET).apply { setOffset(seat) })
        addAction(GrandmaAnim("bench/sit"))
    }

    private fun free(): Boolean = getInteraction()?.isFinished() ?: true

    override fun chooseNextAction() {
        if (getInteraction() == null && eventBus().hasState("grandpa_bench")) eventBus().post(EventBus.EventData("interaction_request", this))
        if (pair() == null) addAction(GrandmaAnim("bench/idle"))
    }

    override fun onEvent(value: EventBus.EventData) {
        val sender = value.getSender() ?: return
        if (sender === this) return
        val forHer = value.target?.displayObject == actor || (value.target as? Person)?.getKind() == ActorKind.GRANDMA
        if (value.type == "interaction_request" && forHer) {
            eventBus().post(EventBus.EventData("interaction_response", this, if ((actor as GrandmaActor).canInteract()) 1 else 0))
        } else if (value.type == "interaction_response" && sender is GrandpaBench && value.getValue() == 1 && free()) {
            val sleepAlong = (pick ?: RandomSource.nextInt(2)) == 0
            setInteraction(
                if (sleepAlong) BenchSleepCycle(sender, this, StartCallback.BOTH)
                // Waking him ends his sleep: what he had queued for it is dropped.
                else BenchSleepEnd(sender, this, StartCallback.BOTH).also { sender.actionQueue().clear() }
            )
        }
    }
}
