/*
 * Runs a fishing routine for an actor on layer 2. startScene queues the walk in and the first
 * cast, then each call to chooseNextAction adds one weighted random state until the elapsed time
 * passes 180 seconds; the states are idling, dozing off, a failed catch or a catch. The inner
 * state classes play Spine animations on track 0 and switch slot attachments and color transforms
 * for the hooked fish, the glare and the garbage. caughtItem and goldenCaught carry the result of
 * a catch from FishingSuccessState.start into its update. The event bus holds the fishing,
 * fishing_sleep and fishing_success states, and interaction requests are checked against
 * fishing_sleep.
 */
package app.digging

import app.actions.BaseAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.actions.SleepAction
import app.spine.SpineActor
import app.core.DevSettings
import app.events.EventBus
import app.farm.ActorScript
import app.graphics.ColorMath
import app.graphics.Interpolation
import app.interaction.InteractionEvent
import app.math.Easing
import app.math.Tint
import kotlin.random.Random

/**
 * Fishing scenario on layer 2. It queues states one at a time through chooseNextAction until 180
 * seconds have passed, then walks off and exits.
 */
class GrandpaFishing(actor: SpineActor) : BaseScenario("grandpa_fishing", actor), EventBus.EventListener<Any> {
    /**
     * Set from outside before startScene. The value "goldenFish" makes the scene start at node 18
     * with a catch and forces gold_fish on the first success.
     */
    var fishType: String? = null
    /**
     * Limits the forced gold_fish to the first FishingSuccessState; later catches fall back to a
     * random pick.
     */
    private var goldenCaught = false
    /**
     * Set by an interaction request. While it is true, a sleeping actor keeps sleeping in
     * chooseNextAction instead of getting the 20% wake-up chance.
     */
    private var interactionRequested = false
    private var glareAlpha = 1f
    private var garbageAlpha = 1f
    /**
     * Empty until the first catch. FishingSuccessState.update reads it to choose between the
     * golden glare path and hiding the glare slots.
     */
    private var caughtItem = ""

    init {
        setLayer(2)
        getCharacter().setOutfit("fisherman")
        actor.setDefaultLayer(2)
    }

    /**
     * Queued once the 180-second limit passes, in this order: the finish-fishing animation, a walk
     * to node 2, idle, a 4-second script state, then exit.
     */
    private fun queueNextStates() {
        addAction(StopFishingState())
        addAction(MoveAction(2, MoveAction.MoveMode.MOVE))
        addAction(IdleAction())
        val scriptState = createScriptState()
        scriptState.setDuration(4.0f)
        addAction(scriptState)
        addAction(ExitAction())
    }

    /**
     * Clears the sleep state first, so the next chooseNextAction takes the normal branch and not
     * the sleep branch.
     */
    private fun wakeUp() {
        getEventBus().clearState("fishing_sleep")
        queueAnimation("fishing_sleep_end")
    }

    /**
     * Puts the alpha in the fourth value of the fish slot's color transform and leaves the other
     * seven values fixed.
     */
    private fun applyGlareAlpha(alpha: Float) {
        this.glareAlpha = alpha
        getSpineObject().setSlotColorTransform("fish", floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
    }

    /**
     * Applies the same transform layout as applyGlareAlpha to both garbage slots.
     */
    private fun applyGarbageAlpha(alpha: Float) {
        this.garbageAlpha = alpha
        for (slot in garbageItems) {
            getSpineObject().setSlotColorTransform(slot, floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
        }
    }

    /**
     * The sleep branch of chooseNextAction and the check in handleEvent both test for the
     * fishing_sleep state posted here.
     */
    private fun fallAsleep() {
        getEventBus().post(ActorScript.Named("fishing_sleep"))
        queueAnimation("fishing_sleep_start")
    }

    /**
     * Hides the fish and garbage slots and clears both glare attachments before the base reset
     * runs.
     */
    override fun onReset(v: BaseAction) {
        applyGlareAlpha(0.0f)
        applyGarbageAlpha(0.0f)
        getSpineObject().setAttachment("glare", "")
        getSpineObject().setAttachment("glare_in_bucket", "")
        super.onReset(v)
    }

    override fun canInterrupt(baseAnim: String): Boolean {
        return false
    }

    /**
     * The blend into fishing_start takes 0.9 s, as does the blend from fishing_finish into
     * walk_normal. The blend into fishing_fail takes 0 s, so the fail cuts in at once. All other
     * pairs use the base value.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next.equals("fishing_start")) {
            return 0.9f
        }
        if (cur.equals("fishing_finish") && next.equals("walk_normal")) {
            return 0.9f
        }
        return if (next.equals("fishing_fail")) {
            0.0f
        } else {
            super.getTransitionTime(cur, next)
        }
    }

    override fun registerListeners() {
        getEventBus().subscribe(this)
    }

    override fun onEvent(o: Any) {
        handleEvent(o as EventBus.EventData)
    }

    override fun subscribeInteraction() {
        getEventBus().addListener("interaction_request", this)
    }

    /**
     * A start flag of 1 or a golden fish puts the actor straight at node 18; otherwise it enters
     * and walks via node 3 to node 18. A golden fish skips the casting animation and opens with a
     * catch.
     */
    override fun startScene() {
        getEventBus().post(ActorScript.Named("fishing"))
        if (hasStartFlag(1) || fishType == "goldenFish") {
            placeAt(18)
        } else {
            startEntrance()
            val moveMode = MoveAction.MoveMode.MOVE
            addAction(MoveAction(3, moveMode))
            addAction(MoveAction(18, moveMode))
        }
        if (fishType == "goldenFish") {
            addAction(FishingSuccessState())
        } else {
            addAction(StartFishingState())
        }
    }

    /**
     * Each call adds exactly one action, or the wake-up animation followed by one action.
     */
    override fun chooseNextAction() {
        if (getElapsedSeconds() > 180.0f) {
            getEventBus().clearState("fishing")
            queueNextStates()
            return
        }
        // While asleep, 80% of calls add another sleep loop. The other 20% queue the wake-up and
        // fall through to the normal choice below in the same call.
        if (getEventBus().hasState("fishing_sleep")) {
            if (interactionRequested || Random.nextFloat() < 0.8f) {
                addAction(SleepIdleState())
                return
            }
            wakeUp()
        }
        // Each roll is taken only if the previous one failed. Overall this gives idle 70%, fall
        // asleep 0.3 × 0.4 = 12%, fail 0.3 × 0.6 × 0.3 = 5.4% (cola 1.62%), and success 0.3 × 0.6
        // × 0.7 = 12.6%.
        val randomSource = Random.Default
        if (randomSource.nextFloat() < 0.7f) {
            addAction(SleepAction("fishing_idle"))
            return
        }
        if (randomSource.nextFloat() < 0.4f) {
            fallAsleep()
            return
        }
        if (randomSource.nextFloat() < 0.3f) {
            if (randomSource.nextFloat() < 0.3f) {
                addAction(FishingFailState("fishing_fail_cola"))
            } else {
                addAction(FishingFailState("fishing_fail"))
            }
            return
        }
        addAction(FishingSuccessState())
    }

    /**
     * Answers only when the sender is an InteractionEvent. A null sender throws, and so does a
     * request that arrives while fishing_sleep is not set.
     */
    fun handleEvent(event: EventBus.EventData) {
        if (event.type == "interaction_request") {
            val sender = checkNotNull(event.sender)
            if (sender is InteractionEvent) {
                this.interactionRequested = true
                check(getEventBus().hasState("fishing_sleep"))
                getEventBus().post(EventBus.EventData("interaction_response", this, 1))
            }
        }
    }

    /**
     * Both garbage slots get the same item: cola for the cola animation, otherwise a random junk
     * item, which may also be cola.
     */
    inner class FishingFailState(private val animName: String) : SleepAction(animName) {
        override fun getName(): String = "fishingFail"

        override fun start() {
            super.start()
            val item = if (animName == "fishing_fail_cola") "cola" else junkItems.random()
            for (slot in garbageItems) {
                this@GrandpaFishing.getSpineObject().setAttachment(slot, item)
            }
            this@GrandpaFishing.applyGarbageAlpha(1.0f)
            this@GrandpaFishing.applyGarbageAlpha(-1.0f)
        }
    }

    inner class FishingSuccessState : BaseAction() {
        override fun getName(): String = "fishingSuccess"

        /**
         * Clears the fishing_success state posted in start.
         */
        override fun finish() {
            super.finish()
            this@GrandpaFishing.getEventBus().clearState("fishing_success")
        }

        /**
         * Runs every frame. The gold_fish branch recomputes the fish and glare transforms from the
         * lit base transform, and both branches end by advancing track 0.
         */
        override fun update(dt: Float) {
            if (this@GrandpaFishing.caughtItem == "gold_fish") {
                // This is about 9.77 s of track time. Before it, the fish and a 75% glare show in
                // the hand; after it, they show in the bucket.
                val glareTime = 293 / 30.0f
                val entry = checkNotNull(this@GrandpaFishing.getSpineController().getTrackEntries()[0])
                // pulse becomes the alpha multiplier for the fish and, scaled down, for the glare.
                val pulse = Interpolation.wave(this@GrandpaFishing.getElapsedSeconds(), 60.0f, 0.5f)
                val baseTransform = ColorMath.copy(this@GrandpaFishing.getSpineObject().requestColorTransform())
                this@GrandpaFishing.getLandscapeContext().getLight()
                    .applyLight(baseTransform, this@GrandpaFishing.actor.distanceMeters, "light")
                val fishTransform = ColorMath.multiply(baseTransform, Tint(1.0f, 1.0f, 1.0f, pulse))
                val trackTime = entry.trackTime
                if (trackTime < glareTime) {
                    val glareTransform = ColorMath.multiply(fishTransform, Tint(1.0f, 1.0f, 1.0f, 0.75f))
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("fish", fishTransform, true)
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("glare", glareTransform, true)
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0.0f))
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1.0f))
                } else {
                    // Past glareTime, the bucket glare alpha is ratio × 0.75 of the fish
                    // transform, and the in-hand glare slot is hidden.
                    val ratio = Easing.ratio(trackTime, entry.trackDuration, glareTime)
                    val glareTransform = ColorMath.multiply(fishTransform, Tint(1.0f, 1.0f, 1.0f, ratio * 0.75f))
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("fish_in_bucket", fishTransform, true)
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("glare", ColorMath.alphaTransform(0.0f))
                    this@GrandpaFishing.getSpineObject().setSlotColorTransform("glare_in_bucket", glareTransform, true)
                    this@GrandpaFishing.applyGlareAlpha(-1.0f)
                }
                // Low-quality mode skips the whole-actor glow.
                if (!DevSettings.lowQuality) {
                    // Golden glow cast on the whole actor
                    val glow = Easing.bell(192 / 30.0f, 449 / 30.0f, trackTime)
                    val transform = this@GrandpaFishing.getSpineObject().requestColorTransform()
                    val tint = Tint(1.0f, 0.9f, 0.3f, pulse * glow * 0.5f)
                    this@GrandpaFishing.getLandscapeContext().getLight()
                        .applyLight(transform, this@GrandpaFishing.actor.distanceMeters, "ground")
                    // Each RGB value gains its tint channel times the tint alpha. With pulse and
                    // glow both at 1, the alpha is 0.5, which adds 0.5, 0.45 and 0.15.
                    transform[0] += tint.values[0] * tint.values[3]
                    transform[1] += tint.values[1] * tint.values[3]
                    transform[2] += tint.values[2] * tint.values[3]
                    this@GrandpaFishing.getSpineObject().applyColorTransform()
                }
            } else {
                this@GrandpaFishing.getSpineObject().setSlotColorTransform("glare", ColorMath.alphaTransform(0.0f), true)
                this@GrandpaFishing.getSpineObject().setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0.0f))
                this@GrandpaFishing.getSpineObject().setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1.0f))
            }
            advanceTrack(0, dt)
        }

        /**
         * Posts fishing_success, sets the catch animation on track 0 and picks the caught item.
         */
        override fun start() {
            this@GrandpaFishing.getEventBus().post(ActorScript.Named("fishing_success"))
            val entry = this@GrandpaFishing.getScriptState().setAnimation(0, "fishing_success", false, false)
            this@GrandpaFishing.caughtItem = fishTypes.random()
            if (this@GrandpaFishing.fishType == "goldenFish" && !this@GrandpaFishing.goldenCaught) {
                this@GrandpaFishing.caughtItem = "gold_fish"
                this@GrandpaFishing.goldenCaught = true
                // Skip ahead in the catch animation for the golden fish
                checkNotNull(entry).trackTime = 110 / 30.0f
            }
            this@GrandpaFishing.getSpineObject().setAttachment("fish", this@GrandpaFishing.caughtItem)
            // Only gold_fish gets glare attachments on both glare slots; any other catch clears
            // them.
            if (this@GrandpaFishing.caughtItem == "gold_fish") {
                this@GrandpaFishing.getSpineObject().setAttachment("glare", "fx_0003_glare_1")
                this@GrandpaFishing.getSpineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                this@GrandpaFishing.getSpineObject().setAttachment("glare", "")
                this@GrandpaFishing.getSpineObject().setAttachment("glare_in_bucket", "")
            }
            this@GrandpaFishing.applyGlareAlpha(1.0f)
            this@GrandpaFishing.applyGlareAlpha(-1.0f)
        }
    }

    /**
     * Plays the snore sound before the sleep loop starts.
     */
    inner class SleepIdleState : SleepAction("fishing_sleep_idle") {
        override fun getName(): String = "fishing_sleep_idle"

        override fun start() {
            this@GrandpaFishing.getSoundPlayer().play("snore.ogg")
            super.start()
        }
    }

    /**
     * Sets layer 2 again before the casting animation.
     */
    inner class StartFishingState : SleepAction("fishing_start") {
        override fun getName(): String = "startFishing"

        override fun start() {
            this@GrandpaFishing.setLayer(2)
            super.start()
        }
    }

    inner class StopFishingState : SleepAction("fishing_finish") {
        override fun getName(): String = "stopFishing"

        /**
         * Sets layer 1 from the callback passed to advanceTrackThen while track 0 advances.
         */
        override fun update(dt: Float) {
            advanceTrackThen(0, dt) {
                this@GrandpaFishing.setLayer(1)
            }
        }

        override fun start() {
            this@GrandpaFishing.setLayer(2)
            super.start()
        }
    }

    companion object {
        private val garbageItems = listOf("garbage", "garbage2")
        private val junkItems = listOf("banka", "boot", "cola")
        /**
         * One of the four entries is gold_fish, so a random catch takes the golden path 25% of the
         * time even without fishType being set.
         */
        private val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
