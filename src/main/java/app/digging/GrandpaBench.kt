/*
 * Runs a seated bench routine for a Spine actor: startScene brings the actor to a bench spot,
 * sits, plays a variant intro clip, subscribes to bus events and spawns grandma. Each
 * chooseNextAction call queues a batch of clips for the variant, or, once leaving is set by
 * elapsed time or rain, a finish clip followed by get-up, delay, idle, stand and exit. The inner
 * action classes drive spine track 0 and share the outer music handle and bookOnDesk flag.
 * handleEvent reacts to grandma, the dog, tractor sightings, rain and interaction requests by
 * clearing or pruning the queue or answering on the bus.
 */
package app.digging

import app.farm.ActorKind
import app.farm.ActorSpawnEvent
import app.spine.AnimationConfig
import app.spine.SpineActor
import app.farm.ActorRef
import app.follow.Person
import app.util.RandomSource
import app.actions.AnimWalk
import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.actions.SleepAction
import app.events.EventBus
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.spine.SpineTrackEntry
import app.util.RandomPicker
import app.math.Vector2
import app.audio.MusicPlayer
import app.util.NameSequenceUtils

/**
 * variant picks the activity in every when below: 0 bench idles and sleep, 1 guitar, 2 balalaika,
 * 3 reading; other values get no intro and no idle batches.
 */
class GrandpaBench(actor: SpineActor, private val variant: Int) :
    BaseScenario("grandpa_bench", actor), EventBus.EventListener<EventBus.EventData> {

    companion object {
        /**
         * The entries are read at indexes 0 to 2, so the built sequence must hold at least three
         * names.
         */
        private val benchIdleNames = NameSequenceUtils.NameSequenceBuilder.build("bench/idle_", 3, 1)
        private val sleepReactionNames = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4",
        )
        /**
         * Only clips listed here are pruned when rain arrives; the sleep start and finish clips
         * and the variant intro and finish clips are absent, so they stay queued.
         */
        private val benchAnimNames = arrayOf(
            "bench/bench_sit",
            benchIdleNames[0], benchIdleNames[1], benchIdleNames[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar", "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
        )
        /**
         * canInterrupt refuses these clips, so sleeping, reading and sleep reactions always finish
         * before the base class may cut in.
         */
        private val lockedAnims = arrayOf(
            "bench/bench_sleep_start", "bench/bench_sleep_finish", "bench/bench_sleep",
            "reading/book_idle", "reading/reaction_fear", "reading/reaction_surprise",
            "reading/reaction_thought",
        ) + sleepReactionNames

        fun getSleepReactionNames(): Array<String> = sleepReactionNames

        /**
         * Matches NamedAction only, so SnoreAction, SitAction and the book actions never count as
         * idle, even though SnoreAction plays bench/bench_sleep.
         */
        private fun isBenchIdleAction(action: BaseAction): Boolean =
            action is NamedAction && benchAnimNames.contains(action.getActionName())
    }

    /**
     * Set by rain or by the time limit and never cleared here; once true, chooseNextAction queues
     * the exit sequence and canStartSleep refuses.
     */
    private var leaving = false
    /**
     * Loop handle started by the first guitar or balalaika clip; the null check in
     * NamedAction.start keeps later clips from starting a second loop.
     */
    private var music: MusicPlayer? = null
    /**
     * Goes false when BookFearAction starts and back to true once the fear clip passes its trigger
     * time, which limits book_fall to one post per fear.
     */
    private var bookOnDesk = true

    init {
        bookOnDesk = true
        mover().setEnabled(false)
        // Spine time scale 0.65 stretches every clip, so a 3 s clip lasts about 4.6 s.
        spineObject().setTimeScale(0.65f)
        ignoredActors().add(village().getGrandma())
    }

    override fun onActorSpawned(data: ActorSpawnEvent.ActorSpawnData) {
        // Spawn data without an actor fails immediately instead of being ignored.
        val spawned = data.actor ?: throw IllegalStateException("Required value was null.")
        // Only the grandma spawned at the end of startScene starts the interaction.
        if (spawned.name == "grandma") {
            startGrandmaInteraction(spawned)
        }
    }

    override fun removeListeners() {
        // Stopped before super.removeListeners() so the loop doesn't outlive the scenario.
        music?.stop()
        super.removeListeners()
        eventBus().unsubscribe("music_play")
        eventBus().unsubscribe("grandpa_bench")
        eventBus().removeListener(this)
    }

    override fun onEvent(event: EventBus.EventData) {
        handleEvent(event)
    }

    override fun startScene() {
        setMoveSpeed(1)
        // X comes from the bench controller for this display object; the second coordinate is
        // fixed at 65.
        val benchPos = Vector2(village().getBenchController().positionFor(displayObject), 65f)
        // If the actor can run there, startMove handles it; otherwise the camera is reset and an
        // exact-offset MoveAction is queued, preceded by a Pause when the camera is busy and the
        // scene is not focused.
        if (canRunTo(1)) {
            startMove(34, benchPos)
        } else {
            resetCamera()
            if (cameraState().isCameraBusy() && !sceneHelper().isFocused()) {
                addAction(BaseScenario.Pause())
            }
            val move = MoveAction(
                34,
                MoveAction.MoveMode.MOVE_OFFSET_EXACT
            )
            move.setTarget(benchPos)
            addAction(move)
        }
        // Queued after either movement path, so sitting only begins once the actor reaches the
        // bench.
        addAction(SitAction())
        // Variant 0 has no intro clip and goes straight into bench idles.
        when (variant) {
            1 -> addAction(NamedAction("guitar/guitar_start"))
            2 -> addAction(NamedAction("balalayika/balalayka_start"))
            3 -> addAction(NamedAction("reading/book_start"))
        }
        eventBus().subscribe("rain", this)
        eventBus().subscribe("appear", this)
        eventBus().subscribe("disappear", this)
        eventBus().subscribe("dog_bark", this)
        eventBus().subscribe("beware_road", this)
        eventBus().subscribe("interaction_request", this)
        // Triggers onActorSpawned, which wakes the actor only if it is already asleep.
        spawnActor(ActorSpawnEvent.ActorSpawnData("grandma", null, 100f))
        eventBus().post(EventBus.EventData("grandpa_bench", this, 0, true))
    }

    /**
     * Acts only while track 0 plays the sleep start or sleep loop: it points the camera at the
     * target for 8000, clears the scheduler, then queues the wake clip and three plays of the
     * first idle. Otherwise it does nothing.
     */
    private fun startGrandmaInteraction(target: DisplayObject) {
        val current = spineObject().getAnimations()[0]
        if (current == "bench/bench_sleep_start" || current == "bench/bench_sleep") {
            sceneHelper().setCameraTarget(ActorRef.CameraTarget.TARGET, target, 8000)
            scheduler().clear()
            addAction(NamedAction("bench/bench_sleep_finish"))
            addAction(NamedAction(benchIdleNames[0]))
            addAction(NamedAction(benchIdleNames[0]))
            addAction(NamedAction(benchIdleNames[0]))
        }
    }

    fun handleEvent(event: EventBus.EventData) {
        when (event.name) {
            "appear" -> {
                val t = event.target ?: throw IllegalStateException("Required value was null.")
                if (t.displayObject.name == "tractor") {
                    sceneHelper().setCameraTarget(ActorRef.CameraTarget.TARGET, t.displayObject)
                }
            }
            "disappear" -> {
                val t = event.target ?: throw IllegalStateException("Required value was null.")
                // The camera is released only if the leaving tractor is still its target, so
                // another focus set in the meantime stays.
                if (t.displayObject.name == "tractor" &&
                    sceneHelper().getCameraTarget() == t.displayObject
                ) {
                    sceneHelper().setCameraTarget(ActorRef.CameraTarget.RANDOM)
                }
            }
            "dog_bark", "beware_road" -> {
                val target = event.target?.displayObject ?: throw IllegalStateException("Required value was null.")
                startGrandmaInteraction(target)
            }
            "rain" -> {
                // Idle clips are pruned and a run queued; because leaving is now true, the next
                // chooseNextAction queues the finish and exit sequence.
                leaving = true
                scheduler().removeIf { a -> isBenchIdleAction(a) }
                addAction(AnimWalk("run"))
            }
            "interaction_request" -> {
                val t = event.target ?: throw IllegalStateException("Required value was null.")
                // Grandma gets 1 only if she can interact while this actor is falling asleep or
                // snoring; a dog request from a Person of kind GRANDPA gets 1 when sleep could
                // start. Any other requester gets no response.
                when {
                    t.displayObject == village().getGrandma() -> {
                        eventBus().post(
                            EventBus.EventData(
                                "interaction_response",
                                this,
                                if (village().getGrandma().canInteract() && isSleepStarting()) 1 else 0
                            )
                        )
                    }
                    t.displayObject == village().getDog() &&
                        t is Person && t.getKind() == ActorKind.GRANDPA -> {
                        eventBus().post(
                            EventBus.EventData(
                                "interaction_response",
                                this,
                                if (canStartSleep()) 1 else 0
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks the action currently running, not the queue, so it is false during the wake clip and
     * between snores.
     */
    private fun isSleepStarting(): Boolean {
        val cur = scheduler().current()
        return cur is NamedAction && cur.getActionName() == "bench/bench_sleep_start" ||
            cur is SnoreAction
    }

    /**
     * Sleep is possible only on the plain bench variant, while not leaving and with no transition
     * pending.
     */
    private fun canStartSleep(): Boolean =
        variant == 0 && !leaving && getTransitionTarget() == null

    override fun tick(dt: Long) {
        super.tick(dt)
        music?.let { soundPlayer().updateSound(it) }
    }

    override fun chooseNextAction() {
        // The limit is checked only when a new batch is chosen, so a long batch already queued can
        // run past 30 (balalaika) or 180 (all other variants).
        val limit = if (variant == 2) 30f else 180f
        if (elapsed() > limit) {
            leaving = true
        }
        if (leaving) {
            // Variant 0 plays the wake clip even when the actor was not asleep.
            when (variant) {
                0 -> addAction(NamedAction("bench/bench_sleep_finish"))
                1 -> addAction(NamedAction("guitar/guitar_finish"))
                2 -> addAction(NamedAction("balalayika/balalayka_finish"))
                3 -> addAction(NamedAction("reading/book_finish"))
            }
            addAction(GetUpAction())
            addAction(DelayAction(2))
            addAction(IdleAction())
            addAction(standAction())
            addAction(ExitAction())
        } else {
            when (variant) {
                0 -> {
                    val rng = RandomSource.generator
                    // 20% of batches are a sleep; the rest split 80/20, so overall 64% plain idles
                    // and 16% the apple clip.
                    if (rng.nextFloat() < 0.2f) {
                        scheduleSleep()
                    } else {
                        val name = if (rng.nextFloat() < 0.8f)
                            RandomPicker.pick(benchIdleNames)
                        else
                            "bench/bench_idle_apple"
                        addAction(NamedAction(name))
                    }
                }
                1 -> {
                    // One clip is drawn per batch and repeated, so the tune can only change
                    // between batches.
                    val g = if (RandomSource.generator.nextFloat() < 0.5) "guitar/guitar" else "guitar/guitar2"
                    repeat(randomSource().nextInt(2, 5) + 1) { addAction(NamedAction(g)) }
                }
                2 -> {
                    repeat(randomSource().nextInt(2, 5) + 1) { addAction(NamedAction("balalayika/balalayka")) }
                }
                3 -> {
                    // Each pass plays book idle and a page turn, then draws from 16: 0 fear (1 in
                    // 16), 1 or 2 surprise (2 in 16), 3 or 4 an extra page turn (2 in 16), 5 to 15
                    // nothing.
                    repeat(randomSource().nextInt(7, 10) + 1) {
                        addAction(NamedAction("reading/book_idle"))
                        addAction(BookLeafThroughAction())
                        when (randomSource().nextInt(16)) {
                            0 -> addAction(BookFearAction())
                            1, 2 -> addAction(BookSurpriseAction())
                            3, 4 -> addAction(NamedAction("reading/leaf_through"))
                        }
                    }
                }
            }
        }
    }

    /**
     * For the sit clip the flag selects rotation/0 or no walk animation; every other clip uses the
     * base mapping.
     */
    override fun resolveWalkAnim(anim: String, flag: Boolean): String? =
        if (anim == "bench/bench_sit") {
            if (flag) "rotation/0" else null
        } else {
            super.resolveWalkAnim(anim, flag)
        }

    override fun canInterrupt(baseAnim: String): Boolean {
        if (lockedAnims.contains(baseAnim)) return false
        return super.canInterrupt(baseAnim)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Replaying sit over itself blends in 0.1, and the apple clip cuts in with no blend.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        if (next == "bench/bench_idle_apple") return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Sleep start, a random run of SnoreActions, then the wake clip; all three clips are locked
     * against interruption.
     */
    private fun scheduleSleep() {
        addAction(NamedAction("bench/bench_sleep_start"))
        repeat(randomSource().nextInt(8, 12) + 1) { addAction(SnoreAction()) }
        addAction(NamedAction("bench/bench_sleep_finish"))
    }

    // --- Inner classes ---

    inner class SnoreAction : SleepAction("bench/bench_sleep") {
        override fun getName(): String = "bench/bench_sleep"

        override fun start() {
            // The snore sound plays once for each SnoreAction, so it repeats with every queued
            // snore.
            soundPlayer().playSound("snore.ogg")
            super.start()
        }
    }

    inner class BookFearAction : BaseAction() {
        override fun getName(): String = "bookFear"

        /**
         * The fall fires once track 0 passes 121/30, about 4.03 s, of the fear clip; the world Z
         * is then set one unit above the terrain height projected from the ground position.
         */
        override fun update(dt: Float) {
            val track: SpineTrackEntry? = spineObject().getTracks()[0]
            if (!bookOnDesk) {
                if (track != null && track.trackTime >= 121f / 30f) {
                    bookOnDesk = true
                    eventBus().post(EventBus.EventData("book_fall", this@GrandpaBench))
                }
            }
            advanceTrack(0, dt)
            applyFrameTime(dt)
            val terrain = projection().project(groundPosition())
            val ground = terrain.get()
            displayObject.setWorldZ(ground[1] + 1f)
        }

        override fun start() {
            bookOnDesk = false
            actionScheduler().start(0, "reading/reaction_fear", false)
        }
    }

    inner class BookSurpriseAction : BaseAction() {
        override fun getName(): String = "bookSurprise"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
        }

        override fun start() {
            // The phrase sound and the surprise clip start together.
            val phrase = RandomPicker.pick(arrayOf("nu_i_nu", "yo_mayo"))
            soundPlayer().playSound("ru/$phrase.ogg")
            actionScheduler().start(0, "reading/reaction_surprise", false)
        }
    }

    inner class BookLeafThroughAction : BaseAction() {
        override fun getName(): String = "bookLeafThrough"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
        }

        override fun start() {
            val sound = RandomPicker.pick(arrayOf("leaf_through1"))
            // The page sound starts 1200 ms after the clip; with one entry in the array the same
            // sound is always chosen.
            soundPlayer().playSoundDelayed(1200L, "$sound.ogg")
            actionScheduler().start(0, "reading/leaf_through", false)
        }
    }

    inner class SitAction : BaseAction() {
        override fun getName(): String = "sit"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            applyFrameTime(dt)
        }

        override fun start() {
            actionScheduler().start(0, "bench/bench_sit", false)
        }
    }

    inner class GetUpAction : BaseAction() {
        override fun getName(): String = "getup"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            applyFrameTime(dt)
        }

        override fun start() {
            // Unlike start(), set with forceRestart replays the sit clip from its beginning even
            // when sit is already on track 0.
            actionScheduler().set(
                0,
                AnimationConfig(
                    animationName = "bench/bench_sit",
                    isLoop = false,
                    bindPose = false,
                    forceRestart = true
                )
            )
        }
    }

    inner class NamedAction(private val actionName: String) : BaseAction() {
        /**
         * getName wraps the clip name for display, while getActionName returns it bare for the
         * name checks in this class.
         */
        override fun getName(): String = "action($actionName)"

        fun getActionName(): String = actionName

        override fun update(dt: Float) {
            advanceTrack(0, dt)
            applyFrameTime(dt)
        }

        override fun start() {
            // Start clips announce music_play; removeListeners() later drops that subscription.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventBus().post(EventBus.EventData("music_play", this@GrandpaBench, 0, true))
            }
            if (music == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                music = soundPlayer().playSound("village_guitar_loop.ogg", true)
            } else if (music == null && actionName == "balalayika/balalayka") {
                music = soundPlayer().playSound("balalaika.ogg", true)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventBus().unsubscribe("music_play")
                music?.stop()
            }
            actionScheduler().start(0, actionName, false)
        }
    }
}
