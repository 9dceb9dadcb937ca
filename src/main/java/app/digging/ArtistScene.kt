/*
 * Runs the artist's scene in one of two variants: variant 0 paints the summer tree on the spot,
 * and variant 1 asks a partner for a joint Mona Lisa interaction and falls back to variant 0 if no
 * answer has arrived. startScene picks the variant and queues the entrance, and chooseNextAction
 * then queues painting, moving, going home and exiting. Walk animation choice, walk speed and
 * blend times are all keyed to the same animation names. The painting flag is shared state between
 * successive ActionStep actions.
 */
package app.digging

import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.core.DevSettings
import app.core.Direction
import app.events.EventBus
import app.math.Vector2
import app.math.Vector3
import app.spine.SpineActor
import app.util.NameSequenceUtils
import app.util.WeightedPair
import rs.core.p
import village.dogplay.ActorPairScript
import village.dogplay.MonaLisaScene

class ArtistScene(
    actor: SpineActor,
    private var variant: Int,
) :
    BaseScenario("grandpa_artist", actor),
    EventBus.EventListener<Any?> {
    companion object {
        /**
         * The painting loop in chooseNextAction indexes the summer tree paint and idle arrays from
         * 0 to 5, so each of them must hold at least six names.
         */
        private val summerTreePaintAnims = NameSequenceUtils.numbered(
            "artist/summer_tree/paint_", 6, 1
        )
        private val summerTreeIdleAnims: Array<String> = NameSequenceUtils.numbered(
            "artist/summer_tree/idle_", 6, 1
        )
        private val monalisaPaintAnims = NameSequenceUtils.numbered(
            "artist/monalisa/paint_", 6, 1
        )
        private val monalisaIdleAnims = NameSequenceUtils.numbered(
            "artist/monalisa/idle_", 7, 1
        )
        /**
         * The Mona Lisa name arrays are not used by this class itself; these getters expose them
         * to other code.
         */
        fun getMonalisaIdleAnims() = monalisaIdleAnims
        fun getMonalisaPaintAnims() = monalisaPaintAnims
    }


    /**
     * Set only by ActionStep.start; when true, the next ActionStep turns the actor around before
     * playing.
     */
    private var painting = false
    /**
     * Holds the value of the last matching interaction_response; startScene reads it to decide
     * whether variant 1 survives.
     */
    private var interactionResult = 0

    init {
        setWalkSpeed(1.2f)
        setWalkSpeedVariance(0.1f)
        // Walk animations play at base speed times the speed factor, and every other name yields
        // NaN. Monalisa walk2 is listed here separately because isWalkAnimation does not include
        // it.
        animator().setSpeedProvider { animationName, speed ->
            when {
                isWalkAnimation(animationName) || animationName == "artist/monalisa/walk2" ->
                    animator().getBaseSpeed() * animator().getSpeedFactor()
                else -> Float.NaN
            }
        }
    }


    private fun isWalkAnimation(s: String) =
        s == "artist/walk"
                || s == "artist/summer_tree/walk2"
                || s == "artist/diagonal_walk_45"
                || s == "artist/monalisa/diagonal_walk_from_45"
                || s == "artist/diagonal_walk_from_45"

    /**
     * Under the walk gait, values below 20 pick a straight walk and 20 or more a diagonal one.
     * Which animation is used depends on towardBack, direction and variant.
     */
    override fun getWalkAnim(angle: Float, towardBack: Boolean): String? {
        // Example: with gait walk, towardBack true, angle 10, direction 2 and variant 1, the
        // result is artist/monalisa/walk2. With towardBack false, angle 30 and variant 0, it is
        // artist/diagonal_walk_from_45.
        return when {
            animator().getGait() == "walk" -> {
                if (towardBack) {
                    if (angle < 20f) {
                        if (getDirection() != 1) {
                            if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                        } else "artist/walk"
                    } else "artist/diagonal_walk_45"
                } else {
                    if (angle < 20f) "artist/walk" else {
                        if (variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
                    }
                }
            }

            else -> super.getWalkAnim(angle, towardBack) // Делегировать базовому классу
        }
    }

    /**
     * Only names matched by isWalkAnimation use the raw speed factor, so monalisa/walk2 is left to
     * the base class here.
     */
    override fun getAnimationSpeed(track: Int, animationName: String): Float {
        return if (isWalkAnimation(animationName)) {
            animator().getSpeedFactor()
        } else {
            super.getAnimationSpeed(track, animationName)
        }
    }

    override fun getHomeOutRoute(d: Int): WeightedPair<String, String> {
        // Any direction other than 1 throws IllegalArgumentException, so this scene can only leave
        // home that way.
        require(d == 1)
        return WeightedPair("artist/home_out", "artist/home_out")
    }

    /**
     * Returns a zero blend for the first start, leaving home, finish-to-walk pairs, anything
     * leaving monalisa/start, anything into or out of monalisa/finish, and any home_in. Every
     * other pair uses the base class timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "" && next == "artist/start") return 0f
        if (next == "artist/home_out") return 0f
        if ((cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2")
            || (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45")
            || (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45")
        ) return 0f

        if (cur == "artist/monalisa/start") return 0f

        if (cur == "artist/monalisa/finish" || next == "artist/monalisa/finish") return 0f
        if (next == "artist/summer_tree/home_in" || next == "artist/monalisa/home_in") return 0f

        return super.getTransitionTime(cur, next)
    }

    override fun removeListeners() {
        super.removeListeners()
        eventBus().unsubscribe(this)
    }


    /**
     * Acts only on an interaction_response whose sender's actor is the current partner's actor. A
     * null sender throws. A value of 1 starts a MonaLisaScene with this scene and the sender;
     * other values are only stored.
     */
    fun onInteractionEvent(event: EventBus.EventData) {
        if (DevSettings.debug && isLogEnabled()) {
            p("===${actor.getName()}.onEvent(${event.getType()})")
        }

        if (event.getType() != "interaction_response") return
        val leader = event.getSender() ?: error("Required value was null.")
        if (leader.actor != partner().getActor()) return
        interactionResult = event.getValue()
        if (interactionResult == 1) {
            setInteraction(
                MonaLisaScene(
                    this, leader,
                    ActorPairScript.StartCallback.NONE
                )
            )
        }
    }

    override fun onEvent(o: Any?) {
        // The cast throws for null or for any payload that is not EventData.
        onInteractionEvent(o as EventBus.EventData)
    }

    /**
     * In variant 1 the scene subscribes before posting the request, so a response delivered during
     * post can already set interactionResult. Unless the start mode is 2, a still-zero result
     * switches the scene to variant 0 before its target is chosen.
     */
    override fun startScene() {
        if (variant == 1) {
            eventBus().subscribe(
                "interaction_response",
                this
            )
            eventBus().post(
                EventBus.EventData(
                    "interaction_request", this,
                    getInteractionTarget()
                )
            )
            if (!isStartMode(2)) {
                if (interactionResult == 0) {
                    variant = 0
                }
            }

        }
        val landmark: Int
        val target: Vector2
        if (variant == 1) {
            target = Vector2(-100f, -20f)
            landmark = 7
        } else {
            target = Vector2(0f, 0f)
            landmark = 46
        }
        // Start mode 1 places the actor directly near the landmark, facing direction 1. Otherwise
        // it leaves home, and variant 1 gets an extra DelayAction(9) first.
        if (isStartMode(1)) {
            setDirection(1)
            placeNear(landmark, target)
        } else {
            leaveHome(1)
            if (variant == 1) {
                addAction(DelayAction(9))
            }
            addAction(DelayAction(landmark, target, true))
        }
    }

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
    }

    override fun chooseNextAction() {
        // Any unfinished interaction is cancelled and cleared before the new queue is built.
        val interaction = getInteraction()
        if (interaction != null && !interaction.isFinished()) {
            getInteraction()?.cancel()
        }
        setInteraction(null)
        // Only variant 0 paints. It queues start, six paint steps each preceded by a one-in-three
        // idle, and finish, which makes between 8 and 14 steps in total.
        if (variant == 0) {
            addAction(ActionStep("artist/start"))
            for (i in 0..<6) {
                if (random().nextInt(3) == 0) {
                    addAction(ActionStep(summerTreeIdleAnims[i]))
                }
                addAction(ActionStep(summerTreePaintAnims[i]))
            }
            addAction(ActionStep("artist/summer_tree/finish"))
        }
        addAction(MoveAction(2, MoveAction.MoveMode.MOVE))
        addAction(IdleAction())

        // The home-in state is not animated, and its route's first name depends on the variant.
        val homeIn: HomeInState = HomeInState(homeEntrance())
        homeIn.setAnimated(false)
        homeIn.setRoute(
            if (variant == 1) WeightedPair(
                "artist/monalisa/home_in",
                "artist/home_in"
            ) else WeightedPair("artist/summer_tree/home_in", "artist/home_in")
        )
        addAction(homeIn)
        addAction(ExitAction())
    }

    inner class ActionStep(private val actionId: String) :
        BaseAction() {

        private val actionName = "action($actionId)"

        override fun getName(): String {
            return actionName
        }

        override fun update(dt: Float) {
            // Track 0 is set non-looping in start, so the action ends when that single animation
            // finishes.
            super.finishWhenAnimationEnds(0, dt)
        }

        override fun start() {
            // The body's velocity is zeroed in place so the step plays without drift.
            val vec: Vector3 = body().getVelocity()
            vec.getData()[0] = 0.0f
            vec.getData()[1] = 0.0f
            vec.getData()[2] = 0.0f
            if (painting) {
                painting = false
                setDirection(
                    Direction.opposite(getDirection())
                )
            }
            // Only artist/monalisa/start sets painting; any other id clears it after the optional
            // turn.
            painting = actionId == "artist/monalisa/start"
            animationController().setAnimation(0, actionId, false)
        }

    }
}
