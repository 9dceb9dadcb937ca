/*
 * Runs the mowing scene: the actor walks to a random point between landmarks 0 and 2, mows in
 * lines along x, and finishes and returns home after rain or 180 seconds of elapsed time.
 * chooseNextAction is called repeatedly to refill the queue. It reads whether track 0 is playing
 * mow/mow and compares the current x with the line start stored by BeginLineAction. MowAction
 * drives the body along the facing direction and ends after a set x distance, which it measures
 * from savedPosition. The mower prop is shown or removed as an attachment, and a rain event only
 * sets a flag that both chooseNextAction and MowAction check.
 */
package app.digging

import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.HideAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.actions.SleepAction
import app.actions.Wait
import app.core.Direction
import app.events.EventBus
import app.math.Vector2
import app.scene.SceneHelper
import app.spine.SpineActor
import app.util.CollectionUtils
import kotlin.math.abs
import kotlin.math.sqrt

class MowerScene(actor: SpineActor) :
    BaseScenario("grandpa_mow", actor),
    EventBus.EventListener<Any?> {

    companion object {
    }

    /**
     * Set by onRainEvent and never cleared; it stops both the current MowAction and further mowing
     * lines.
     */
    private var rained = false
    private var mowerVisible = false
    private var savedPosition = Vector2(0f, 0f)
    private var mowStartPosition = Vector2(0f, 0f)

    init {
        actorRef().setAttachmentsVisible(true)
        // During mow/mow, forward motion is allowed only while the normalized track position is
        // within the trigger window, at 0.4 times base speed, and is 0 elsewhere. For example,
        // trackTime 2.7 over a duration of 2 gives 1.35 % 1 = 0.35, so the speed is 0. Track 0
        // must have a current entry or this throws.
        animator().setSpeedProvider { animationName, speed ->
            val track = spine().state.getCurrent(0) ?: error("Required value was null.")
            val normAnimPos = (track.trackTime / track.trackDuration) % 1f
            when (animationName) {
                "mow/mow" -> {
                    val triggerStart = 0.59574467f
                    val triggerEnd = 0.85106385f
                    return@setSpeedProvider if (normAnimPos in triggerStart..triggerEnd) animator().getBaseSpeed() * 0.4f else 0f
                }

                else -> Float.NaN
            }
        }
    }

    /**
     * This is the one-in-five prelude. The actor hides, plays forgot_something, turns, idles and
     * returns, then waits 1000 before startScene's normal entrance runs.
     */
    private fun startMowingSequence() {
        prepareEntrance()
        if (location().isIndoors() && !actorRef().isReady()) {
            addAction(StartAction())
        }
        addAction(HideAction())
        addAction(SleepAction("mini_scene/forgot_something"))
        addAction(SceneHelper.TurnAction(1))
        addAction(IdleAction())
        addAction(createReturnAction())
        addAction(Wait(1000))
    }

    /**
     * The attachment position is the vector (-7, 90) rotated by -162, with the same angle passed
     * as the attachment's rotation.
     */
    private fun setMowerVisible(visible: Boolean) {
        mowerVisible = visible

        if (visible) {
            val position = Vector2(-7f, 90f).rotate(-162f)
            actorRef().putAttachment(
                0, 0, "mower",
                null, 0f, -1f, position, Vector2(0f), 0f, -162f
            )
        } else {
            actorRef().removeAttachment("mower")
        }
    }

    /**
     * While turning during these one-shot animations, the plain or mow rotation clip is used.
     * Without turning, null is returned for them.
     */
    override fun resolveWalkAnim(
        walkAnim: String,
        turning: Boolean,
    ): String? = when (walkAnim) {
        "mini_scene/forgot_something" -> if (turning) "rotation/0" else null
        "mow/mow_finish2" -> if (turning) "rotation/0" else null
        "mow/mow" -> if (turning) "mow/rotation" else null
        "mow/mow_sweat" -> if (turning) "mow/rotation" else null
        else -> super.resolveWalkAnim(walkAnim, turning)
    }

    inner class ShowMowerAction(private val visible: Boolean) :
        BaseAction() {
        private val actionName = "showMower"
        override fun getName(): String {
            return actionName
        }

        override fun start() {
            setMowerVisible(visible)
            finish()
        }

    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving mow_finish2 uses a short 0.1 blend, and entering mow_start2 cuts with no blend.
        if (cur in CollectionUtils.listOf("mow/mow_finish2")) return 0.1f
        if (next in CollectionUtils.listOf("mow/mow_start2")) return 0.0f

        return super.getTransitionTime(cur, next)
    }

    override fun removeListeners() {
        super.removeListeners()
        eventBus().unsubscribe(this)
        // The mower attachment is removed together with the listeners, so it does not stay on the
        // actor after the scene.
        setMowerVisible(false)
    }

    override fun getTransitionAnimations(
        cur: String,
        next: String,
    ): Array<String>? {
        // After mow_finish2, a rotation clip is inserted only before the two diagonal walks. Any
        // other next animation gets null rather than the base class result.
        if (cur == "mow/mow_finish2") {
            if (next == "walk/diagonal_walk_45") return arrayOf("rotation_walk/0_to_45")
            if (next == "walk/diagonal_walk_from_45") return arrayOf("rotation_walk/0_to_back45")
            return null
        }
        return super.getTransitionAnimations(cur, next)
    }

    fun onRainEvent(event: EventBus.EventData) {
        if (event.getType() != "rain") return
        rained = true
    }

    override fun onEvent(o: Any?) {
        onRainEvent(o as EventBus.EventData)
    }

    override fun startScene() {
        // The mow point lies 40 to 60 percent of the way along the landmark 0 minus landmark 2
        // vector. For example, a difference of (1000, 0) gives an offset of between (400, 0) and
        // (600, 0) from landmark 0.
        val mowLength = 0.4f + random().nextFloat() * 0.2f
        val targetPos = landmarks().at(0).getPosition().sub(
            landmarks().at(2).getPosition(),
        ).scale(mowLength)


        if (isStartMode(1)) {
            placeNear(0, targetPos.copy())
            setDirection(2)
        } else {
            if (random().nextInt(5) == 0) {
                // В 1 из 5 случаев сначала проиграть сцену «forgot_something».
                startMowingSequence()
            }
            // In this entrance path the mower is attached first, then the actor moves to the
            // offset and turns to direction 2.
            this.addAction(ShowMowerAction(true))
            prepareEntrance()
            if (location().isIndoors() && !actorRef().isReady()) {
                addAction(StartAction())
            }
            addAction(MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET).also {
                it.setOffset(
                    Vector2(targetPos.copy())
                )
            })
            addAction(SceneHelper.TurnAction(2))
        }

        super.startScene()
        // The rain subscription is made only after the entrance is queued and the base start has
        // run.
        eventBus().subscribe("rain", this)
    }

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
    }

    override fun chooseNextAction() {
        // The scene counts as mowing only when track 0 is currently playing mow/mow. Otherwise the
        // start branch below is taken.
        val isMowing: Boolean = CollectionUtils.listOf("mow/mow").contains(animator().getTrackAnimations()[0])
        if (rained
            || getElapsedTime() > 180f
        ) {
            addAction(SleepAction("mow/mow_finish2"))
            addAction(ShowMowerAction(true))
            addAction(DelayAction(2))
            addAction(IdleAction())
            addAction(createReturnAction())
            addAction(ExitAction())
        } else {
            // For a level between 0 and 1, sweating happens with probability sqrt(1 - level). For
            // example, level 0.75 gives 0.5.
            val needSweat: Boolean = sqrt(1f - location().getLevel()) > random().nextFloat()
            if (isMowing) {
                // The distance is measured from the x stored by the last BeginLineAction. Beyond
                // 125 in either direction, the actor turns (direction 1 for positive, 2 for
                // negative) and begins a new 150 line. Otherwise it keeps mowing, and a sweat
                // splits the 150 into two halves of 75.
                val delta = actor.getWorldX() - mowStartPosition.getData()[0]
                if (delta > 0 && abs(delta) > 125) {
                    if (needSweat) addAction(SleepAction("mow/mow_sweat"))
                    addAction(SceneHelper.TurnAction(1))
                    addAction(BeginLineAction())
                    addAction(MowAction(150))
                } else if (delta < 0 && abs(delta) > 125) {
                    if (needSweat) addAction(SleepAction("mow/mow_sweat"))
                    addAction(SceneHelper.TurnAction(2))
                    addAction(BeginLineAction())
                    addAction(MowAction(150))
                } else {
                    if (needSweat) {
                        addAction(MowAction(75))
                        addAction(SleepAction("mow/mow_sweat"))
                        addAction(MowAction(75))
                    } else {
                        addAction(MowAction(150))
                    }
                }
            } else {
                // The mower attachment is removed before mow_start2 plays and the first line
                // begins.
                addAction(ShowMowerAction(false))
                addAction(SleepAction("mow/mow_start2"))
                addAction(BeginLineAction())
                if (needSweat) {
                    addAction(MowAction(75))
                    addAction(SleepAction("mow/mow_sweat"))
                    addAction(MowAction(75))
                } else {
                    addAction(MowAction(150))
                }
            }
        }
    }

    override fun applyPropAnimations() {
        super.applyPropAnimations()
        // Each prop update drives the mower attachment's animation at rate 1.
        setAttachmentAnimation("mower", "animation", 1f)
    }


    /** Запоминает точку для определения расстояния для MowAction(). */
    inner class BeginLineAction() :
        BaseAction() {
        private val actionName = "beginLine"
        override fun getName(): String {
            return actionName
        }

        override fun start() {
            // The stored line start is what chooseNextAction compares against to decide when to
            // turn.
            mowStartPosition = getCurrentPosition()
            finish()
        }
    }

    inner class MowAction(
        private val distance: Int
    ) : BaseAction() {
        private val actionName = "mows($distance)"

        override fun getName() = actionName

        override fun update(f: Float) {
            // Because acceleration drops to a fixed 6 when the speed provider gives 0 outside the
            // trigger window, the body slows down between strokes instead of keeping its speed.
            val d = Direction.sign(getDirection()).toFloat()
            val speed = animator().getMoveSpeed()
            val acceleration = if (speed > 0) {
                body().getAcceleration()
            } else {
                6f
            }
            val targetVelocity: Vector2 = Vector2(speed * d, 0f)
            body().accelerateTo(targetVelocity, acceleration, f)
            val delta = abs(actor.getWorldX() - savedPosition.getData()[0])
            // Finishes early on rain or after 180 elapsed. Otherwise it finishes once x has moved
            // `distance` from where it started.
            if (rained || getElapsedTime() > 180f || delta >= distance) {
                finish()
            }
        }

        override fun start() {
            // The distance reference is reset at each start, so consecutive MowActions each cover
            // their own distance. For example, with distance 150 and a start x of 200, the action
            // ends once x reaches 50 or 350.
            savedPosition = getCurrentPosition()
            animationController().setAnimation(0, "mow/mow", true)
        }
    }

}
