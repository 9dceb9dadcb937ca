/*
 * Runs a wood-chopping routine that queues its whole plan in startScene. The plan is an entrance
 * or direct placement, a random run of chop, fail, idle and sweat animations sized by the stats
 * level, then collecting the firewood, walking to node 2 and exiting. onCreate creates a separate
 * hidden firewood Spine actor, and registerListeners registers it by name so the collect step can
 * attach it. Rain removes the chopping still in the queue. Animations go through
 * WoodcutterScriptState, which sets the alpha of the shared slot names on each new track entry.
 */
package app.digging

import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.actions.SleepAction
import app.spine.AnimationConfig
import app.spine.SpineActor
import app.core.Platform
import app.events.EventBus
import app.farm.ActorScript
import app.farm.ScriptController
import app.graphics.ColorMath
import app.math.Vector2
import app.scene.SceneHelper
import kotlin.math.max
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * All actions are queued in startScene, so chooseNextAction has nothing to add.
 */
class GrandpaWoodcutter(actor: SpineActor) : BaseScenario("grandpa_woodcutter", actor), EventBus.EventListener<Any> {
    /**
     * getScriptState returns this object, so every playAnimation in the inner states passes
     * through its createTrackEntry.
     */
    private val scriptState = WoodcutterScriptState(this)

    /**
     * The finish and collect animations map to rotation/0; all others use the base mapping.
     */
    override fun resolveWalkAnim(walkAnim: String, turning: Boolean): String? {
        if (walkAnim == "woodcutter/choop_wood_finish" || walkAnim == "woodcutter/choop_wood_collect") {
            return "rotation/0"
        }
        return super.resolveWalkAnim(walkAnim, turning)
    }

    override fun startScene() {
        // The actor starts hidden at node 2's coordinates, 2 units further along Z.
        val targetPos = getGraph().getNode(2).getPosition()
        actor.worldX = targetPos.getCoords()[0]
        actor.worldZ = targetPos.getCoords()[1] + 2.0f
        actor.isVisible = false
        if (hasStartFlag(1)) {
            placeAt(35)
        } else {
            startEntrance()
            // A Reset is queued only when stats are enabled and the scene's actors are not busy.
            if (getStats().isEnabled() && !getSceneActors().isBusy()) {
                addAction(BaseScenario.Reset())
            }
            addAction(DelayAction(35))
        }
        addAction(SleepAction("woodcutter/choop_wood_start"))
        // Seeded from the current time, so each run yields a different sequence.
        val random = Random(Platform.currentTimeMillis())
        // The level is scaled by 18 and truncated before being passed to max, e.g. level 0.5
        // gives 9.
        val count = max((getStats().getLevel() * 18).toInt(), 8)
        var i = 0
        while (i < count) {
            // Values run from 0 to 4. A 0 queues choop_wood_fail, a 1 queues choop_wood_fail_2,
            // and 2 to 4 (60%) queue a normal chop.
            val roll = random.nextInt(0, 5)
            if (roll != 0) {
                if (roll != 1) {
                    addAction(ChopWoodState("woodcutter/choop_wood", "chop.ogg"))
                    // && binds tighter than ||, so stage 1 always adds the idle pause and stage 2
                    // adds it 33% of the time.
                    if (getStats().getStage() == 1 || getStats().getStage() == 2 && random.nextFloat() < 0.33f) {
                        addAction(SleepAction("woodcutter/choop_wood_idle"))
                    }
                } else {
                    addAction(ChopWoodState("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                }
            } else {
                addAction(ChopWoodState("woodcutter/choop_wood_fail", "chop_fail.ogg"))
            }
            // Level 0 gives 0.5, level 0.75 gives 0.25 and level 1 gives 0. Above 1 the root is
            // NaN, the comparison is false and no sweat is added.
            val sweatChance = sqrt(1.0f - getStats().getLevel()) * 0.5f
            if (random.nextFloat() < sweatChance) {
                addAction(SleepAction("woodcutter/choop_sweat"))
            }
            i++
        }
        addAction(SleepAction("woodcutter/choop_wood_finish"))
        addAction(CollectFirewoodState())
        addAction(SceneHelper.Wait(2))
        addAction(DelayAction(2))
        addAction(MoveAction(2, MoveAction.MoveMode.MOVE))
        addAction(IdleAction())
        addAction(createScriptState())
        addAction(ExitAction())
        // Subscribed only after all chop actions are queued.
        getEventBus().addListener("rain", this)
    }

    override fun getScriptState(): WoodcutterScriptState {
        return scriptState
    }

    /**
     * The name firewood matches the actor created in onCreate and the item attached by
     * CollectFirewoodState.
     */
    override fun registerListeners() {
        super.registerListeners()
        getEventBus().subscribe(this)
        getSceneActors().registerActor("firewood")
    }

    fun handleEvent(event: EventBus.EventData) {
        // ChopWoodState is itself a SleepAction. The filter also drops any still-queued start,
        // idle, sweat and finish animations, while CollectFirewoodState and the walk out stay
        // queued.
        if (event.type == "rain") {
            // Rain cancels the remaining chopping
            getActionQueue().removeMatching { it is SleepAction || it is ChopWoodState }
        }
    }

    override fun chooseNextAction() {}

    /**
     * The firewood actor starts hidden. It joins the view's container only if the view is still
     * not disposed when loading completes.
     */
    override fun onCreate() {
        super.onCreate()
        val spineActor = SpineActor(getLandscapeContext())
        spineActor.isVisible = false
        spineActor.name = "firewood"
        spineActor.setCharacterId("grandpa")
        spineActor.setTextureFolder("grandpa")
        spineActor.setSkeletonFiles(arrayOf("firewood.skel"))
        spineActor.setDefaultAnimation("animation")
        spineActor.setScale(1.0f)
        spineActor.load { _ ->
            val landscapeView = getLandscapeView()
            if (!landscapeView.isDisposed) {
                landscapeView.getContainer().addChild(spineActor)
            }
        }
    }

    override fun onEvent(o: Any) {
        handleEvent(o as EventBus.EventData)
    }

    inner class CollectFirewoodState : BaseAction() {
        override fun getName(): String = "collect"

        private fun spawnFirewoodEffect() {
            this@GrandpaWoodcutter.getSceneActors().attachItem(
                0, 2, "firewood", null, 0.0f, 1.0f,
                Vector2(0.0f), Vector2(-10.0f, -91.0f), 0.5f
            )
        }

        override fun update(dt: Float) {
            // The firewood is attached from the callback passed to advanceTrackThen on track 0.
            advanceTrackThen(0, dt) {
                spawnFirewoodEffect()
            }
        }

        override fun start() {
            this@GrandpaWoodcutter.getScriptState().playAnimation(0, "woodcutter/choop_wood_collect", false)
        }
    }

    inner class ChopWoodState(
        private val animationName: String,
        private val soundName: String
    ) : SleepAction(animationName) {
        /**
         * Plays through getScriptState, so the slot alpha rule applies. The sound is played and
         * positioned on every snd event the animation fires.
         */
        override fun start() {
            val trackEntry = this@GrandpaWoodcutter.getScriptState().playAnimation(0, animationName, false)
            trackEntry?.setListener { _, type, _, eventName ->
                // Play the chop sound on the animation's "snd" event
                if (type == SpineTrackEntry.EVENT && eventName == "snd") {
                    val sound = this@GrandpaWoodcutter.getSoundPlayer().play(soundName)
                    this@GrandpaWoodcutter.getSoundPlayer().placeSound(sound)
                }
            }
        }
    }

    inner class WoodcutterScriptState(script: ActorScript) : ScriptController(script) {
        /**
         * Slots in SLOT_NAMES get alpha 1 only when the new animation is the pose prefix followed
         * by /0, and -1 for any other. This is set on every new track entry before it is returned.
         */
        override fun createTrackEntry(trackIndex: Int, data: AnimationConfig): SpineTrackEntry {
            var alpha = -1.0f
            val trackEntry = super.createTrackEntry(trackIndex, data)
            if (data.name == this@GrandpaWoodcutter.getSpineController().getPosePrefix() + "/0") {
                alpha = 1.0f
            }
            for (slot in BaseScenario.SLOT_NAMES) {
                this@GrandpaWoodcutter.getSpineObject().setSlotColorTransform(slot, ColorMath.alphaTransform(alpha))
            }
            return trackEntry
        }
    }

    companion object
}
