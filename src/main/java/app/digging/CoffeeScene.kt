/*
 * Seats the character on the bench with a coffee cup prop and cycles coffee idle clips until rain
 * or three minutes, then gets up and leaves. onCreate builds the cup actor, whose two tracks are
 * set up in its creation callback, and tick fades the cup's walk track with the character's speed.
 * setCupOn keeps the prop attachment in step with the cupOn flag. The scene start and GetUpAction
 * attach the cup, while each AnimationAction detaches it. startScene either places the actor on
 * the seat at once or queues a move there, then registers for rain and publishes a sticky
 * "grandpa_coffee" event that removeListeners withdraws.
 */
package app.digging

import app.actions.AnimWalk
import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.events.EventBus.EventData
import app.events.EventBus.EventListener
import app.math.Vector2
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.spine.SpineObject
import app.spine.AnimationConfig
import app.spine.SpineActor

class CoffeeScene(actor: SpineActor) : BaseScenario("grandpa_coffee", actor), EventListener<EventData> {

    /**
     * Null until onCreate runs; cupSpine follows it, so each cup call goes through safe calls.
     */
    private var cupActor: SpineActor? = null
    private val cupSpine: SpineObject?
        get() = cupActor?.getSpineObject()
    private var rained = false
    /**
     * Mirrors whether the cup prop is attached, letting setCupOn skip calls that would not change
     * anything.
     */
    private var cupOn = false

    init {
        getMotion().setTurnEnabled(false)
        // The 0.65 speed factor applies to the character's spine controller for the whole scene.
        getSpineController().setAnimationSpeed(0.65f)
        getUsedObjects().add(getLandscape().getBench())
    }

    /**
     * Track 0 loops "idle" and track 1 loops "idle_walk", with a 0.5 default mix between clips.
     */
    private fun setupCupAnims(actor: SpineActor) {
        val spine = cupSpine
        spine?.setDefaultMix(0.5f)
        cupSpine?.setAnimation(0, "idle", true)
        val te = cupSpine?.setAnimation(1, "idle_walk", true)
        // The cup's walk track starts at alpha 0, and tick raises it with the movement
        // speed.
        te?.setAlpha(0f)
    }

    private fun isActionInstance(action: BaseAction): Boolean {
        return action is AnimationAction
    }

    /**
     * The cup is disposed and detached before the rain listener and sticky event are removed and
     * base cleanup runs.
     */
    override fun removeListeners() {
        cupActor?.dispose()
        getCharacter().detachProp("cup_of_coffee")
        getEventBus().removeListener(this)
        getEventBus().removeSticky("grandpa_coffee")
        super.removeListeners()
    }

    override fun onEvent(event: EventData) {
        onRainEvent(event)
    }

    /**
     * Direction is set to 1 on both paths. Start type 1 places the actor at 34 offset by the seat
     * position at once; any other type runs prepareStart, may queue StartAction, and moves there.
     */
    override fun startScene() {
        setDirection(1)
        var vect = Vector2(getLandscape().getBenchLocator().getSeatX(actor), 65f)
        if (isStartType(1)) {
            placeAtLocation(34, vect)
        } else {
            prepareStart()
            if (getStartInfo().isImmediate() && !getCharacter().isBusy()) {
                addAction(BaseScenario.StartAction())
            }
            val a = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET)
            a.setOffset(vect)
            addAction(a)
        }
        addAction(SitAction())
        addAction(AnimationAction("coffee/idle_sniff"))
        // This runs while startScene executes, before any queued action. The first
        // AnimationAction's start detaches the cup again when the sniff begins.
        setCupOn(true)
        getEventBus().addListener("rain", this)
        // Published as sticky; removeListeners later calls removeSticky with the same type.
        getEventBus().publish(EventData("grandpa_coffee", this, sticky = true))
    }

    fun onRainEvent(e: EventData) {
        if (e.getType() == "rain") {
            rained = true
            // Queued idle clips are dropped so they don't delay leaving. Sit, move and other
            // queued actions stay, and the run walk is added after them.
            getActionQueue().removeWhere { isActionInstance(it) }
            addAction(AnimWalk("run"))
        }
    }

    override fun chooseNextAction() {
        // The limit is 3 * 60 = 180 seconds.
        if (rained || getElapsedSeconds() > 3 * 60f) {
            addAction(GetUpAction())
            addAction(DelayAction(2))
            addAction(IdleAction())
            addAction(createLeaveAction())
            addAction(ExitAction())
        } else {
            // The lower bound 1 keeps index 0, the sit pose, out of the random choice.
            val a = getRandom().nextIntBetween(1, 4)
            addAction(AnimationAction(idleAnims[a]))
        }
    }

    /**
     * Initialized in declaration order after init, which doesn't read it.
     */
    private val idleAnims = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")

    override fun onCreate() {
        super.onCreate()
        // The cup is created with default clip "idle" and scale 1, and setupCupAnims is passed as
        // the callback that receives the created actor.
        cupActor = createProp("cup_of_coffee", "idle", 1f) { a -> setupCupAnims(a) }
    }

    private fun setCupOn(flag: Boolean) {
        // Repeated calls with the same flag return here, so attach and detach run only on a
        // change.
        if (flag == cupOn) return
        cupOn = flag
        if (cupOn) {
            getCharacter().attachProp(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
        } else {
            getCharacter().detachProp("cup_of_coffee")
        }
    }

    override fun tick(l: Long) {
        super.tick(l)
        // the cup's walking track fades in with the movement speed
        val te = cupSpine?.getState()?.getCurrent(1)
        // Speed is divided by 1.5 and clamped to 0..1. For example, speed 0.75 gives alpha 0.5,
        // speed 3 gives 1, and a negative speed gives 0.
        te?.setAlpha(min(max(getMotion().getSpeed().getValue() / 1.5f, 0f), 1f))
    }

    override fun resolveWalkAnim(walkAnim: String, turning: Boolean): String? {
        // The sit clip has no walk form: a turn becomes "rotation/0", and otherwise the result is
        // null.
        if (walkAnim == "bench/bench_sit") {
            return if (turning) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, turning)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // quick mix between repeated bench sits
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        // Entering the sit or sniff clip uses zero transition time. The sit-to-sit case is checked
        // first, so it still gets 0.1.
        if (listOf("bench/bench_sit", "coffee/idle_sniff").contains(next)) return 0f
        return super.getTransitionTime(cur, next)
    }

    inner class SitAction : BaseAction() {
        private val name = "sit"

        override fun getName() = name
        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateIdle(dt)
        }

        override fun start() {
            getAnimator().playAnimation(0, "bench/bench_sit", false, false)
        }
    }

    inner class GetUpAction : BaseAction() {
        private val name = "getup"

        override fun getName() = name
        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateIdle(dt)
        }

        override fun start() {
            // Reattaches the cup before the get-up clip, so the character leaves holding it.
            setCupOn(true)
            getAnimator().play(0, AnimationConfig("bench/bench_sit", false, false, true))
        }
    }

    inner class AnimationAction(private val animName: String) : BaseAction() {

        private val name = "action($animName)"

        override fun getName() = name
        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateIdle(dt)
        }

        override fun start() {
            // Detaches the cup for every idle clip, including the sniff.
            setCupOn(false)
            getAnimator().playAnimation(0, animName, false, false)
        }
    }

    companion object {
    }
}
