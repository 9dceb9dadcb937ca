/*
 * Runs the mushroom-picking scene around landmark 36, where a basket attachment is placed. Each
 * chooseNextAction call picks a random mushroom animation, then either turns or shuffles a short
 * step relative to the basket's x. Rain or more than 120 seconds of elapsed time ends the loop
 * with a return home. A rain event also queues a run walk at once, and the basket attachment and
 * the subscription are removed together in removeListeners.
 */
package app.digging

import app.actions.AnimWalk
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.actions.SleepAction
import app.core.Direction
import app.events.EventBus
import app.math.Vector2
import app.scene.SceneHelper
import app.spine.SpineActor
import app.util.WeightedPair
import app.util.WeightedPicker

class MushroomScene(actor: SpineActor) :
    BaseScenario("grandpa_mushrooms", actor),
    EventBus.EventListener<Any?> {

    companion object {
    }

    private var rained = false
    /**
     * This is landmark 36's position captured in startScene, and all distance checks use its x.
     */
    private var basketPosition = Vector2(0f, 0f)
    private val basketSpot = 36

    override fun resolveWalkAnim(
        walkAnim: String,
        turning: Boolean,
    ): String? = when (walkAnim) {
        "pluck_the_mushroom/it_seemed" -> if (turning) "rotation/0" else null
        "pluck_the_mushroom/pluck_the_mushroom" -> if (turning) "rotation/0" else null
        else -> super.resolveWalkAnim(walkAnim, turning)
    }

    fun onRainEvent(event: EventBus.EventData) {
        if (event.getType() != "rain") return
        rained = true
        // Besides setting the flag, the run walk is queued immediately rather than waiting for the
        // next chooseNextAction.
        addAction(AnimWalk("run"))
    }

    override fun removeListeners() {
        super.removeListeners()
        actorRef().removeAttachment("basket")
        eventBus().unsubscribe(this)
    }

    override fun onEvent(o: Any?) {
        onRainEvent(o as EventBus.EventData)
    }

    override fun startScene() {

        basketPosition = landmarks().at(basketSpot).getPosition()
        if (isStartMode(1)) {
            placeAt(basketPosition)
        } else {
            prepareEntrance()
            if (location().isIndoors() && !actorRef().isReady()) {
                addAction(StartAction())
            }
            addAction(DelayAction(basketSpot))
        }
        actorRef().setAttachmentsVisible(true)
        // The basket is added for both start modes after the attachments are made visible.
        actorRef().addAttachment(
            1, 1, "basket",
            null, 0f, 1f, Vector2(0f, -45f)
        )

        super.startScene()
        eventBus().subscribe("rain", this)
    }

    override fun chooseNextAction() {
        if (rained
            || getElapsedTime() > 120f
        ) {
            addAction(DelayAction(2))
            addAction(IdleAction())
            addAction(createReturnAction())
            addAction(ExitAction())
            // The time scale lowered to 0.6 during the shuffle steps is restored here when the
            // scene ends.
            animator().setTimeScale(1f)
        } else {
            // The three outcomes have equal weight, and outcome 0 adds no animation.
            val anims =
                arrayOf(
                    WeightedPair(1f, 0),
                    WeightedPair(1f, 1),
                    WeightedPair(1f, 2),
                )
            when (WeightedPicker<Int>(anims).pick()) {
                1 -> addAction(SleepAction("pluck_the_mushroom/it_seemed"))
                2 -> addAction(SleepAction("pluck_the_mushroom/pluck_the_mushroom"))
            }

            val distanceToBasket = basketPosition.getData()[0] - getCurrentPosition().getData()[0]
            val facingRight = actor.getDirection() == 1
            // The actor turns when facing direction 1 with the basket more than 700 ahead in x, or
            // when facing the other way with the basket behind. If the offset is added to the
            // landmark's position, the move ends 50 from the current x. For example, current x
            // 500, basket x 300 and direction 1 give an offset of 150, which is target x 450.
            if ((distanceToBasket > 700 && facingRight)
                || (distanceToBasket < 0 && !facingRight)
            ) {
                val direction = Direction.opposite(actor.getDirection())
                addAction(SceneHelper.TurnAction(direction))
            } else {
                val targetOffset = if (facingRight) -50 else 50
                addAction(
                    MoveAction(basketSpot, MoveAction.MoveMode.MOVE_OFFSET).also {
                        it.setOffset(
                            Vector2(-distanceToBasket + targetOffset, 0f)
                        )
                    },
                )
                animator().setTimeScale(0.6f)
            }
        }
    }

    override fun applyPropAnimations() {
        super.applyPropAnimations()
        setAttachmentAnimation("basket", "animation", 1f)
    }
}
