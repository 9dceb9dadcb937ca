/*
 * Runs a stick-fetch game between a Grandpa and a DogActor as one pair script. runStep (the
 * BaseScenario side) and runClientStep (the ActorActivity side) share the tick counter, the
 * DogState and the rolled flags. Half-tick 0 sets up, later half-ticks queue a throw or fake-throw
 * round, and a half-tick of maxTicks or more ends the script. forcedRelease, petDog and runFailed
 * shape both sides' anims, with callbacks attaching the dog to grandpa during a forced release.
 * The inner classes provide the behavior that starts the game, stick-visibility actions keyed to
 * anim frames, a whistle sound action and the dog's walk settings.
 */
package village.dogplay

import app.animal.behavior.ActorActivity
import app.animal.behavior.DogPose
import app.animal.behavior.GoToTargetActivity
import app.async.Continuation
import app.digging.BaseScenario
import app.digging.Grandpa
import app.farm.ActionSettings
import app.farm.ActorBehavior
import app.farm.ActorSpawnEvent
import app.farm.DefaultSettings
import app.farm.VillageLandscape
import app.follow.GrandpaFollowScript
import app.dog.DogActor
import app.core.Direction
import app.math.Vector2
import rs.core.severe
import app.actions.AnimWalk
import app.actions.BoolSetting
import app.actions.ClearAnims
import app.actions.ReturnHome
import app.actions.ScriptEnd
import app.actions.SleepAction
import app.spine.SpineActor
import app.terrain.Terrain
import app.util.RandomSource

internal class StickPlayDog(
    grandpa: Grandpa,
    dog: DogActor,
) : ActorPairScript(grandpa, dog) {

    companion object {
        val OFFSET_X = 120f
        private const val OFFSET_Y = 517f
        private val STICK_OFFSET = Vector2(55f, 2f)
    }

    /**
     * IDLE holds only until the first rollThrowType, which picks only the two throw states. An
     * IDLE step queues nothing but still advances tick.
     */
    enum class DogState {
        IDLE,
        THROW_BRING_BACK,
        FAKE_THROW_JUMP_CATCH_BRING_BACK,
    }

    private val grandpaActor = grandpa
    private val dogActor = dog
    /**
     * The cast throws ClassCastException when grandpa's landscape is not a VillageLandscape.
     */
    private val landscape = grandpa.landscape as VillageLandscape
    val villageModel = landscape.villageModel

    // 1 or 2, picked at random in rollDirection
    var direction = 1
        private set
    var zoneType = Terrain.TerrainType.ROAD
    /**
     * Compared with halfTick, so the script ends once tick reaches 20.
     */
    private val maxTicks = 10
    val stickActor = villageModel.spineRegistry.getOrCreateStick()
    private var state = DogState.IDLE
    /**
     * Both step methods add one to tick, so one runStep plus one runClientStep make a single
     * half-tick.
     */
    private var tick = 0
    /**
     * forcedRelease is this round's roll. prevForcedRelease keeps the previous round's value,
     * which decides whether the pickup and waiting_2 anims are skipped.
     */
    private var forcedRelease = false
    private var prevForcedRelease = false
    private var petDog = false
    private var runFailed = false

    /**
     * Picks the path walker entry for a zone and side: direction 2 gives the first number and any
     * other direction the second. For example, ROAD with direction 1 gives 1. Any other zone uses
     * 0.
     */
    private fun entryIndex() = when (zoneType) {
        Terrain.TerrainType.TREE -> if (direction == 2) 8 else 49
        Terrain.TerrainType.ROAD -> if (direction == 2) 23 else 1
        Terrain.TerrainType.BACKYARD -> if (direction == 2) 11 else 30
        else -> 0
    }

    private fun anchorX() = villageModel.pathWalkerResult.get(entryIndex()).anchor.data[0]

    private fun zoneDepth() = villageModel.sceneHelper.zoneInfo(zoneType).depth()

    val zoneInfo: Terrain
        get() = villageModel.sceneHelper.zoneInfo(zoneType)

    /**
     * x is the entry anchor's x plus 55 scaled by Direction.factor(direction), and z is the zone
     * depth plus 2. This puts the stick beside the entry point on the side that direction picks.
     */
    fun computeStickPosition(): Vector2 {
        return Vector2(
            anchorX() + Direction.factor(direction) * STICK_OFFSET.data[0],
            zoneDepth() + STICK_OFFSET.data[1],
        )
    }

    /**
     * The throw state is picked 70% of the time and the fake 30%. petDog can be true only when
     * forcedRelease is false, so its overall odds are 0.7 × 0.3 = 21%. runFailed is rolled on its
     * own.
     */
    private fun rollThrowType() {
        // On the first roll state is still IDLE, so prevForcedRelease stays false and the first
        // round never skips the pickup.
        if (state != DogState.IDLE) {
            prevForcedRelease = forcedRelease
        }
        val rnd = RandomSource.generator
        state = if (rnd.nextFloat() < 0.7f)
            DogState.THROW_BRING_BACK
        else
            DogState.FAKE_THROW_JUMP_CATCH_BRING_BACK
        forcedRelease = rnd.nextFloat() < 0.3f
        petDog = !forcedRelease && rnd.nextFloat() < 0.3f
        runFailed = rnd.nextFloat() < 0.3f
    }

    /**
     * Rolls only on even ticks, once per half-tick, after the second call of the pair. When the
     * methods alternate: runStep at tick 0 sets 1, runClientStep at tick 1 sets 2 and rolls, and
     * both then see the same state at half-tick 1.
     */
    private fun advanceTick(t: Int) {
        tick = t
        if (t % 2 == 0) rollThrowType()
    }

    private fun onSpawned(s: SpineActor) {}

    private fun halfTick() = tick / 2

    fun rollDirection() {
        direction = if (RandomSource.generator.nextBoolean()) 1 else 2
    }

    fun spawnStickActor() {
        val stickActor = villageModel.spineRegistry.getOrCreateStick(::onSpawned)
        stickActor.setWorldPositionXZ(computeStickPosition())
        stickActor.setVisible(true)
    }

    override fun onAttach() {}

    /**
     * Picks a phase from halfTick: 0 sets up, maxTicks or more ends, and anything between queues
     * the current state's round.
     */
    override fun runStep(s: ActorSpawnEvent) {
        require(s is BaseScenario)
        if (halfTick() == 0) {
            s.addAction(BoolSetting(false))
            // seed is unsigned; only an even seed queues the whistle.
            if ((s.seed and 1u) == 0u) {
                s.addAction(WhistleAction("dog/whistle"))
            }
            advanceTick(tick + 1)
        } else if (halfTick() >= maxTicks) {
            s.addAction(ClearAnims())
            s.addAction(BoolSetting(false))
            // Called directly rather than added as an action.
            s.spine.reset()
            s.addAction(ScriptEnd())
        } else {
            when (state) {
                DogState.IDLE -> {
                }

                DogState.THROW_BRING_BACK -> {
                    s.addAction(BoolSetting(false))
                    s.addAction(ClearAnims())
                    // Skipped when the previous round ended in a forced release.
                    if (!prevForcedRelease) {
                        s.addAction(PickupStickAction("dog/stick_play/pickup_stick"))
                    }
                    s.playAnim("dog/stick_play/throw_stick")
                    s.addAction(SleepAction(if (RandomSource.generator.nextBoolean()) "dog/stick_play/idle" else "dog/stick_play/idle2"))
                    queueStickAnims(s)
                }

                DogState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                    s.addAction(ClearAnims())
                    if (!prevForcedRelease) {
                        s.addAction(PickupStickAction("dog/stick_play/pickup_stick"))
                    }
                    s.queueAnim("dog/stick_play/throw_stick_fake")
                    s.addAction(SleepAction("dog/stick_play/laugh"))
                    s.addAction(BoolSetting(false))
                    s.addAction(ClearAnims())
                    s.playAnim("dog/stick_play/throw_stick")
                    s.playAnim("dog/stick_play/happy")
                    queueStickAnims(s)
                }
            }
            advanceTick(tick + 1)
        }
    }

    /**
     * Mirrors runStep's phases with the same tick, state and flags, so the anims it queues match
     * those of the same half-tick. The severe() message is built only when the require fails.
     */
    override fun runClientStep(s: ActorSpawnEvent) {
        require(s is ActorActivity) { severe("not ScriptDog, s=$s") }
        if (halfTick() == 0) {
            s.setPose(DogPose.STAND)
            s.addAction(AnimWalk("walk"))
            if ((s.seed and 1u) == 0u) {
                // Only an even seed sends the dog walking to the DogWalkStart spot.
                s.startActivity(GoToTargetActivity(dogActor, DogWalkStart()))
            }
            advanceTick(tick + 1)
        } else if (halfTick() >= maxTicks) {
            s.addAction(ClearAnims())

            s.rootActivity.reset()
            s.addAction(ScriptEnd())
        } else {
            when (state) {
                DogState.IDLE -> {
                }
                DogState.THROW_BRING_BACK -> {
                    s.playAnim("scene/stick_play/default_to_waiting")
                    s.addAction(ClearAnims())

                    if (!prevForcedRelease) {
                        s.queueAnim("scene/stick_play/waiting_2")
                    }

                    // Only this side reads runFailed. A failed run replaces both the run and the
                    // return with the stick.
                    if (runFailed) {
                        s.queueAnim("scene/stick_play/run_for_stick_fail")
                    }
                    else {
                        s.queueAnim("scene/stick_play/run_for_stick")
                        s.queueAnim("scene/stick_play/run_back_with_stick")
                    }

                    queueThrowAnims(s)
                }

                DogState.FAKE_THROW_JUMP_CATCH_BRING_BACK -> {
                    s.addAction(ClearAnims())
                    s.playAnim("scene/stick_play/default_to_waiting")
                    if (!prevForcedRelease) {
                        s.queueAnim("scene/stick_play/waiting_2")
                    }
                    s.playAnim("scene/stick_play/run_for_nothing")
                    s.playAnim("scene/stick_play/angry_for_nothing")
                    s.addAction(ClearAnims())
                    s.playAnim("scene/stick_play/jump_bite_stick")
                    s.playAnim("scene/stick_play/jump_bite_stick_back")

                    queueThrowAnims(s)
                }
            }
            advanceTick(tick + 1)
        }
    }

    /**
     * For a forced release, callbacks attach the dog to grandpa at -106 before the release anim
     * and detach it afterward. Otherwise the pet anim is queued when petDog is set. With neither
     * flag set, nothing is queued.
     */
    private fun queueStickAnims(s: ActorSpawnEvent) {
        if (forcedRelease) {
            s.addAction(ClearAnims())

            s.addCallback { snapGrandpaAside(this, it) }
            s.queueAnim("dog/stick_play/forced_stick_release")
            s.addCallback { releaseGrandpa(this, it) }
        }
        else if (petDog) {
            s.addAction(ClearAnims())

            s.queueAnim("dog/pet_the_dog/pet_1")
        }
    }

    /**
     * The ActorActivity counterpart of queueStickAnims. A forced release plays its anim with no
     * DropStickAction. Otherwise the stick is dropped, and the pet anim follows when petDog is
     * set.
     */
    private fun queueThrowAnims(
        s: ActorSpawnEvent,
    ) {
        if (forcedRelease) {
            s.addAction(ClearAnims())

            s.playAnim("scene/stick_play/forced_stick_release")
        }
        else {
            s.addAction(DropStickAction())
            if (petDog) {
                s.addAction(ClearAnims())

                s.playAnim("scene/pet_the_dog/pet_1")
            }
        }
    }

    private fun snapGrandpaAside(play: StickPlayDog, it: Continuation) {
        play.grandpaActor.attachActor(play.dogActor, -106f)
    }

    private fun releaseGrandpa(play: StickPlayDog, it: Continuation) {
        play.grandpaActor.detachActor(play.dogActor)
    }

    /**
     * Behavior that starts the game. It sets the entry spot, height and direction, and its script
     * hands off to this pair script once both actors are free.
     */
    inner class DogFetchScript : ActorBehavior() {

        init {
            setIndex(entryIndex())
            // Height is the zone depth minus the y of the anchor at getSpotIndex(), plus 1.
            setHeight(zoneInfo.depth() - villageModel.pathWalkerResult.get(getSpotIndex()).anchor.data[1] + 1f)
            setDirection(this@StickPlayDog.direction)
            setLooping(true)
        }

        /**
         * The cast throws ClassCastException when the actor is not a Grandpa.
         */
        override fun createScript(spineActor: SpineActor): DogGoScript = DogGoScript(spineActor as Grandpa)

        inner class DogGoScript(grandpa: Grandpa) : BaseScenario("go", grandpa) {

            val dogActor: DogActor
                get() = getVillageLife().dog

            override fun canInterrupt(baseAnim: String) = false

            override fun removeListeners() {
                mainActor.stop()
            }

            // Both actors must be available for play_dog_grandpa. If the dog already runs that
            // script, grandpa scratches his head. If the dog runs another script, that script is
            // wrapped into an activity and completed. With no dog script, a callback starts this
            // pair script. If either actor is unavailable, grandpa starts a looping follow and
            // returns home.
            override fun onUpdate() {
                if (mainActor.isAvailableFor("play_dog_grandpa") && dogActor.isAvailableFor("play_dog_grandpa")) {
                    if (dogActor.currentScriptName() == "play_dog_grandpa") {
                        queueAnim("mini_scene/scratch_head")
                    } else {
                        val dogScript = dogActor.currentScript()
                        if (dogScript != null) {
                            startActivity(Continuation.CallbackWrapper(dogScript))
                            dogScript.complete()
                        } else {
                            addCallback { runGoCallback(this@DogGoScript, this@StickPlayDog, it) }
                        }
                    }
                } else {
                    val grandpa = this.grandpaActor()
                    val settings = DefaultSettings()
                    settings.setLooping(true)
                    startActivity(GrandpaFollowScript(grandpa, settings))
                    addAction(ReturnHome())
                }
            }

            private fun runGoCallback(goScript: DogGoScript, play: StickPlayDog, it: Continuation) {
                goScript.startPairScript(play)
            }
        }

    }

    private inner class PickupStickAction(
        animName: String
    ) : SleepAction(animName) {

        init {
            onProgress { updateStickPickupVisibility(this, this@StickPlayDog) }
        }

        private fun updateStickPickupVisibility(action: PickupStickAction, play: StickPlayDog) {
            // checkNotNull throws IllegalStateException when track 0 has no entry.
            val entry = checkNotNull(action.actor.spine.trackEntries[0])
            // The frame is trackTime × 30, truncated. A trackTime of 0.5 gives frame 15, so the
            // stick is shown; 0.7 gives frame 21, so it is hidden.
            val frame = (entry.trackTime * 30f).toInt()
            play.stickActor.setVisible(frame < 20)
        }

    }

    inner class DropStickAction : SleepAction("scene/stick_play/drop_stick") {

        init {
            onProgress { updateStickDropVisibility(this, this@StickPlayDog) }
        }

        private fun updateStickDropVisibility(action: DropStickAction, play: StickPlayDog) {
            val entry = checkNotNull(action.actor.spine.trackEntries[0])
            val frame = (entry.trackTime * 30f).toInt()
            // The stick shows only after frame 20. At exactly 20, both this rule and the pickup
            // rule hide it.
            play.stickActor.setVisible(frame > 20)
        }

    }

    inner class WhistleAction(animName: String) : SleepAction(animName) {

        init {
            onEvent { playWhistleIfSound(this, it) }
        }

        private fun playWhistleIfSound(action: WhistleAction, name: String) {
            // Only events named snd play the whistle, at volume 1.5.
            if (name == "snd") {
                action.actor.soundHost.play("village/whistle_double.ogg", volume = 1.5f)
            }
        }

    }

    /**
     * X is the entry anchor's x plus OFFSET_X (120) scaled by Direction.factor(direction). It is
     * read when the instance is built, so later changes to direction or zoneType do not move it.
     */
    inner class DogWalkStart : ActionSettings(
        villageModel.pathWalkerResult.get(entryIndex()).anchor.data[0] + Direction.factor(direction) * OFFSET_X,
        zoneType,
    ) {

        init {
            setDirection(Direction.toFacing(this@StickPlayDog.direction))
            setLooping(true)
            setAttached(true)
        }
    }

}
