/*
 * Seats the character on the bench and plays idle clips there until rain arrives or two minutes
 * pass, then gets up, waits, idles, leaves and exits. startScene fills the action queue with a
 * move to the seat, a sit and a first feeding clip. chooseNextAction then adds either another
 * weighted idle or the whole leaving sequence. A rain event from the bus sets a flag and adds a
 * run walk, so the next choice ends the scene. The feeding clip spawns chickens once per play, at
 * its halfway point, guarded by the feedReady flag that each AnimationAction resets when it
 * starts.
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
import app.spine.AnimationConfig
import app.spine.SpineActor
import app.util.WeightedPicker

class BenchChickenFeedScene(spineActor: SpineActor) : BaseScenario("grandpa_bench_chicken_feed", spineActor), EventListener<EventData> {

    /**
     * Set true in AnimationAction.start and cleared right after spawning, so one play of the
     * feeding clip spawns chickens only once.
     */
    private var feedReady = true

    init {
        getMotion().setTurnEnabled(false)
        getUsedObjects().add(getLandscape().getBench())
    }

    /**
     * Index 0 is the sit pose, used by both SitAction and GetUpAction; index 3 is the feeding clip
     * that AnimationAction checks before spawning chickens.
     */
    private val benchAnims: Array<String> = arrayOf("bench/bench_sit", "bench/bench_idle_1", "bench/bench_idle_2", "bench/bench_idle_feed_chicken")

    /**
     * The weights 1, 1 and 2 sum to 4, so if picks are proportional to weight, feeding comes up
     * about half the time and each plain idle about a quarter.
     */
    private val idlePicker = WeightedPicker(arrayOf(
        1f to "bench/bench_idle_1",
        1f to "bench/bench_idle_2",
        2f to "bench/bench_idle_feed_chicken"
    ))

    /**
     * Set only by onRainEvent and never cleared, so after rain every chooseNextAction call takes
     * the leaving branch.
     */
    private var rainy = false

    override fun resolveWalkAnim(walkAnim: String, turning: Boolean): String? {
        // benchAnims[0] is the sit. When turning it maps to "rotation/0"; otherwise it
        // resolves to null.
        if (walkAnim == benchAnims[0]) {
            return if (turning) "rotation/0" else null
        }
        return super.resolveWalkAnim(walkAnim, turning)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // quick mix between repeated bench sits
        if (cur == next && cur == benchAnims[0]) return 0.1f
        return super.getTransitionTime(cur, next)
    }

    /**
     * The base listeners are removed first, then the rain listener that startScene registered.
     */
    override fun removeListeners() {
        super.removeListeners()
        getEventBus().removeListener(this)
    }

    override fun onEvent(event: EventData) {
        onRainEvent(event)
    }

    /**
     * StartAction is queued only for an immediate start when the character isn't busy. The move
     * goes to location 34 in MOVE_OFFSET mode, offset by this actor's seat X and a fixed 65.
     */
    override fun startScene() {
        prepareStart()
        if (getStartInfo().isImmediate() && !getCharacter().isBusy()) {
            addAction(BaseScenario.StartAction())
        }
        val vect = Vector2(getLandscape().getBenchLocator().getSeatX(actor), 65f)
        val a = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET)
        a.setOffset(vect)
        addAction(a)
        addAction(SitAction())
        addAction(AnimationAction("bench/bench_idle_feed_chicken"))
        super.startScene()
        // Registration happens after super.startScene, so a rain event published before this line
        // is not seen here.
        getEventBus().addListener("rain", this)
    }

    /**
     * Nothing already queued is removed before the run walk is added.
     */
    fun onRainEvent(e: EventData) {
        if (e.getType() == "rain") {
            rainy = true
            addAction(AnimWalk("run"))
        }
    }

    override fun chooseNextAction() {
        // The limit is 2 * 60 = 120 seconds. At 121 s, for example, get-up, a DelayAction(2),
        // idle, leave and exit are all queued in one call.
        if (rainy || getElapsedSeconds() > 2 * 60f) {
            addAction(GetUpAction())
            addAction(DelayAction(2))
            addAction(IdleAction())
            addAction(createLeaveAction())
            addAction(ExitAction())
        } else {
            addAction(AnimationAction(idlePicker.pick()))
        }
    }

    /**
     * Plays the sit clip once on track 0 without looping. Each update advances track 0 and the
     * idle state.
     */
    inner class SitAction : BaseAction() {
        private val name = "sit"

        override fun getName() = name
        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateIdle(dt)
        }

        override fun start() {
            getAnimator().playAnimation(0, benchAnims[0], false, false)
        }
    }

    /**
     * Replays the sit clip through AnimationConfig with its fourth argument true, which is the
     * only difference from SitAction.start.
     */
    inner class GetUpAction : BaseAction() {
        private val name = "getup"

        override fun getName() = name
        override fun update(dt: Float) {
            updateTrack(0, dt)
            updateIdle(dt)
        }

        override fun start() {
            getAnimator().play(0, AnimationConfig(benchAnims[0], false, false, true))
        }
    }

    inner class AnimationAction(private val animName: String) : BaseAction() {

        private val name = "action($animName)"

        override fun getName() = name
        override fun update(dt: Float) {
            // Track 0 can be null, so the spawn check runs only when an entry exists, the clip is
            // the feeding one, and feedReady is still set.
            val te = getSpineController().getTracks()[0]
            if (animName == benchAnims[3] && feedReady && te != null) {
                // For example, track time 1.2 of duration 2.0 gives 0.6, which is above 0.5, so
                // chickens spawn at 34 and feedReady drops to false.
                val progress = te.getTrackTime() / te.getTrackDuration()
                if (progress > 0.5f) {
                    getLandscape().getChickens().spawn(34)
                    feedReady = false
                }
            }
            updateTrack(0, dt)
            updateIdle(dt)
        }

        override fun start() {
            // Resetting here lets each new AnimationAction, including a repeat feeding, spawn
            // again.
            feedReady = true
            getAnimator().playAnimation(0, animName, false, false)
        }
    }

    companion object {
    }

}
