/*
 * Runs a digging scene: the actor goes to one of two dig spots, digs along the ground in short
 * strokes, and then leaves. Actions are queued with addAction; startScene queues the opening, and
 * chooseNextAction queues each later step from startCase, the current animation and the shared
 * flags. A rain event sets rained, and both chooseNextAction and DigsAction read it to cut the
 * scene short. DigDeepAction ends the dig in one of four ways: climbing out, an oil jet, a chest
 * or a shovel. The chest, shovel and oil-jet actors are created in onCreate and released in
 * removeListeners.
 */
package app.digging

import app.spine.SpineActor
import app.actions.AnimWalk
import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.MoveAction
import app.actions.ResetPoseAction
import app.actions.Wait
import app.core.Direction
import app.events.EventBus
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.math.Vector2
import app.scene.SceneHelper
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

class GrandpaDigging(actor: SpineActor) : BaseScenario("grandpa_digging", actor),
    EventBus.EventListener<EventBus.EventData> {
    private var rained = false

    /**
     * Set by DigDeepAction once its hole animation is done; while true, tick lowers the oil jet's
     * alpha.
     */
    private var fading = false
    /**
     * Spot index for the dig, 36 or 20, drawn at the start of each scene.
     */
    private var digCode = 0

    /**
     * Created in onCreate and disposed in removeListeners; every use goes through a null-safe
     * call.
     */
    private var oilJetActor: SpineActor? = null
    /**
     * Each shovel flag mirrors whether the shovel is attached on that track, so the setters can
     * skip calls that would change nothing.
     */
    private var shovelOnTrack0 = false
    private var shovelOnTrack1 = false
    private var chestVisible = false
    private val holeAnimations = arrayOf("dig_hole", "idle", "oil_jet")

    /**
     * The speed function makes the walk speed depend on how far the current dig loop has played;
     * see calcDigSpeed.
     */
    init {
        spineActor().setItemsEnabled(true)
        sceneVars().setSpeedFunction { name, speed -> calcDigSpeed(this, name, speed) }
    }

    override fun resolveWalkAnim(walkAnim: String, turning: Boolean): String? {
        // For digging animations this returns null when not turning, rather than falling back to
        // the base mapping.
        if (walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat") {
            return if (turning) {
                "diging/rotation"
            } else null
        } else if (diggingAnimations.contains(walkAnim)) {
            return if (turning) {
                "rotation/0"
            } else null
        }
        return super.resolveWalkAnim(walkAnim, turning)
    }

    /**
     * Returning zero cuts straight to the listed animations, and straight out of hole_shovel, with
     * no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "diging/hole_shovel") return 0f
        if (listOf(
                "diging/dig_start2", "diging/dig_finish2", "diging/throw_out_shovel",
                "diging/throw_out_treasure"
            ).contains(next)
        ) return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Undoes onCreate's extra actors and the rain subscription made in startScene.
     */
    override fun removeListeners() {
        oilJetActor?.dispose()
        spineActor().removeItem("chest")
        spineActor().removeItem("shovel")
        eventBus().unsubscribe(this)
    }

    override fun onEvent(ev: EventBus.EventData) {
        handleRain(ev)
    }

    override fun startScene() {
        var actionPos = Vector2(0f)
        digCode = listOf(36, 20).random(Random)
        if (digCode == 20) {
            // For spot 20, actionPos is 99% of the vector from spot 3 to spot 20, and targetPos
            // lies the remaining 1% from spot 3. With spot 3 at (0,0) and spot 20 at (100,0),
            // actionPos is (99,0) and targetPos is (1,0). The MoveAction in startScene applies
            // actionPos as its offset.
            actionPos = tweens().getSpot(digCode).getPosition().minus(tweens().getSpot(3).getPosition()).scale(0.99f)
            targetPos = tweens().getSpot(digCode).getPosition().subtract(actionPos)
        } else targetPos = tweens().getSpot(digCode).getPosition()
        if (hasFrames(1)) {
            startMove(targetPos)
            if (digCode == 20) {
                playSequence(2)
            }
        } else {
            // One time in five the actor first plays the forgot-something detour from
            // addSpadeSequence.
            if (random().nextInt(5) == 0) {
                showScene()
                addSpadeSequence(digCode)
                addAction(ShowSpadeAction(true))
                showScene()
            } else {
                addAction(ShowSpadeAction(true))
                showScene()
            }
            // When it rains and the actor has no umbrella, a ResetAction is queued ahead of the
            // dig.
            when (weather().isRaining() && !spineActor().hasUmbrella()) {
                true -> addAction(BaseScenario.ResetAction())
                else -> {}
            }
            // Spot 20 waits 3 and then moves by actionPos; the other spot, 36, passes its code to
            // DelayAction, giving DelayAction(36).
            when (digCode) {
                20 -> {
                    addAction(DelayAction(3))
                    val action = MoveAction(digCode, MoveAction.Mode.MOVE_OFFSET)
                    action.setOffset(actionPos)
                    addAction(action)
                }

                else -> {
                    addAction(DelayAction(digCode))
                }
            }
            addAction(ResetPoseAction())
        }
        // Paired with the unsubscribe in removeListeners.
        eventBus().subscribe("rain", this)
    }

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
        val oilJet = oilJetSpine()
        if (fading && oilJet != null) {
            val alpha = oilJet.getAlpha()
            // Alpha falls by dtMs/9000 on each tick, so a full fade from 1 to 0 takes 9 seconds; a
            // 16 ms tick takes off about 0.0018.
            oilJet.setAlpha(alpha - dtMs / 1000f / 9f)
        }
    }

    override fun chooseNextAction() {
        // True only while track 0 plays the dig loop, meaning digging has already begun.
        val expectMove = listOf("diging/dig").contains(sceneVars().getAnimationNames()[0])
        // Either rain or passing path position 180 sends the actor to finish, pick up the spade
        // and exit.
        val rainReady = rained || pathPos() > 180f
        if (rainReady) {
            addAction(PlayAnimAction("diging/dig_finish2"))
            addAction(ShowSpadeAction(true))
            addAction(MoveAction(digCode, MoveAction.Mode.MOVE))
            addAction(DelayAction(2))
            addAction(IdleAction())
            addAction(defaultExit())
            addAction(ExitAction())
            return
        }
        var displacement: Float
        // startCase is drawn once for each scenario, so every call follows the same branch.
        when (startCase) {
            0 -> {
                if (expectMove) {
                    // After each dig stroke there is a one-in-five chance of finding treasure and
                    // leaving.
                    if (random().nextInt(5) == 0) {
                        addAction(TreasureAction())
                        addAction(MoveAction(digCode, MoveAction.Mode.MOVE))
                        addAction(DelayAction(2))
                        addAction(IdleAction())
                        addAction(defaultExit())
                        addAction(ExitAction())
                    } else {
                        // If coldness runs from 0 to 1, cold lowers the chance: coldness 0 gives
                        // 1, and 0.75 gives sqrt(0.25), which is 0.5.
                        val chanceOfSweat = sqrt(1f - weather().getColdness())
                        val swetting = random().nextFloat() < chanceOfSweat
                        // X distance from where the current line began; BeginLineAction stores
                        // that point in lastPos.
                        displacement = actor.worldX - lastPos.toArray()[0]
                        // More than 125 units to the right walks with WalkAction(1), more than 125
                        // to the left with WalkAction(2), and then a new line starts. Otherwise
                        // the stroke keeps digging 140 units, split 75 and 65 around the sweat
                        // animation when sweating.
                        if (displacement > 0.0 && abs(displacement) > 125f) {
                            if (swetting) addAction(PlayAnimAction("diging/dig_sweat"))
                            addAction(SceneHelper.WalkAction(1))
                            addAction(BeginLineAction())
                            addAction(DigsAction(10))
                        } else if (displacement < 0.0 && abs(displacement) > 125f) {
                            if (swetting) addAction(PlayAnimAction("diging/dig_sweat"))
                            addAction(SceneHelper.WalkAction(2))
                            addAction(BeginLineAction())
                            addAction(DigsAction(10))
                        } else if (swetting) {
                            addAction(DigsAction(75))
                            addAction(PlayAnimAction("diging/dig_sweat"))
                            addAction(DigsAction(65))
                        } else addAction(DigsAction(140))
                    }
                } else {
                    // This is the first pass, before the dig loop runs: the shovel comes off track
                    // 0, the start animation plays, and a first 10-unit stroke is dug.
                    addAction(ShowSpadeAction(false))
                    addAction(PlayAnimAction("diging/dig_start2"))
                    addAction(BeginLineAction())
                    addAction(DigsAction(10))
                }
            }

            1 -> {
                addAction(ShowSpadeAction(false))
                addAction(PlayAnimAction("diging/dig_start2"))
                addAction(BeginLineAction())
                addAction(DigsAction(10))
                // Shape 0 climbs out, 1 throws out oil, 2 brings up the chest and 3 brings up the
                // shovel; see DigDeepAction.
                val shape = random().nextInt(4)
                addAction(DigDeepAction(shape))
                addAction(MoveAction(digCode, MoveAction.Mode.MOVE))
                addAction(DelayAction(2))
                addAction(IdleAction())
                addAction(defaultExit())
                addAction(ExitAction())
            }
        }
    }

    /**
     * The chest and shovel actors are attached later as items by name; the oil jet takes the
     * actor's scale and sits on layer 1.
     */
    override fun onCreate() {
        super.onCreate()
        createSpineActor("chest", "animation", 1f)
        createSpineActor("shovel", "animation", 1f)
        val oil_jet = createSpineActor(
            "diging_add", "oil_jet", actor.scale
        )
        oil_jet.setLayer(1)
        oilJetActor = oil_jet
    }

    /**
     * Any event that is not of type rain is ignored.
     */
    fun handleRain(event: EventBus.EventData) {
        if (event.getType() == "rain") {
            // This makes the next chooseNextAction() take the exit branch and stops any running
            // DigsAction.
            rained = true
            addAction(AnimWalk("run"))
        }
    }

    /**
     * Any of these animations makes resolveWalkAnim use rotation/0 when turning.
     */
    private val diggingAnimations: Array<String> = arrayOf(
        "diging/dig", "diging/dig_start2", "diging/dig_treasure", "diging/dig_finish2",
        "diging/rotation", "diging/dig_sweat", "diging/dig_hole", "diging/throw_out_oil", "diging/throw_out_shovel",
        "diging/throw_out_treasure", "diging/climb_out", "diging/climb_out_shovel", "diging/climb_out_treasure",
        "diging/hole_shovel", "diging/hole_treasure", "mini_scene/scratch_head", "mini_scene/forgot_something"
    )

    /**
     * A short visit that ends at the default exit: a wait (3 for spot 20, 34 otherwise), the
     * forgot-something animation, then idle.
     */
    private fun addSpadeSequence(type: Int) {
        when (weather().isRaining() && !spineActor().hasUmbrella()) {
            true -> addAction(BaseScenario.ResetAction())
            else -> {}
        }
        when (type) {
            20 -> addAction(DelayAction(3))
            else -> addAction(DelayAction(34))
        }
        addAction(ResetPoseAction())
        addAction(PlayAnimAction("mini_scene/forgot_something"))
        addAction(DelayAction(2))
        addAction(IdleAction())
        addAction(defaultExit())
        addAction(Wait(1000))
    }

    /**
     * A null entry is skipped. substring(4) drops the snd_ prefix, so an event named snd_dig would
     * play dig.ogg.
     */
    private fun setCurrentEntry(trackEntry: SpineTrackEntry?) {
        // spine events named "snd_<name>" play the sound <name>.ogg
        trackEntry?.setListener { _, type, _, eventName ->
            if (type == SpineTrackEntry.EVENT && eventName.startsWith("snd_")) {
                val sound = eventName.substring(4)
                soundPlayer().playSound("$sound.ogg")
            }
        }
    }

    /**
     * The shovel's offset (-65, 55) is rotated by -130 before it is attached, matching the 130
     * rotation passed to attachItem.
     */
    private fun setShovelOnTrack0(value: Boolean) {
        if (value == shovelOnTrack0) return
        shovelOnTrack0 = value
        if (value) {
            val offset = Vector2(-65f, 55f).rotate(-130f)
            spineActor().attachItem(0, 0, "shovel", null, 0f, 1f, offset, Vector2(0f), 0f, 130f)
        } else spineActor().removeItem("shovel")
    }

    private fun setShovelOnTrack1(value: Boolean) {
        if (value == shovelOnTrack1) return
        shovelOnTrack1 = value
        if (value) {
            val offset = Vector2(-65f, 55f).rotate(-130f)
            spineActor().attachItem(1, 0, "shovel", null, 0f, 1f, offset, Vector2(0f), 0f, 130f)
        } else spineActor().removeItem("shovel")
    }

    /**
     * The chest goes on with a (0, 10) offset; the early return stops it being attached twice.
     */
    private fun setChestVisibleState(value: Boolean) {
        if (value == chestVisible) return
        chestVisible = value
        if (value) {
            spineActor().attachItem(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else spineActor().removeItem("chest")
    }

    /**
     * Start of the current dig line, written by BeginLineAction and read by chooseNextAction to
     * measure displacement.
     */
    private var lastPos: Vector2 = Vector2(0f, 0f)

    /**
     * Attaches or removes the shovel on track 0 and finishes in the same start call.
     */
    inner class ShowSpadeAction(private val visible: Boolean) : BaseAction() {
        override val label: String

        init {
            this.label = "showSpade($visible)"
        }

        override fun getName(): String {
            return label
        }

        override fun start() {
            setShovelOnTrack0(visible)
            finish()
        }
    }

    /**
     * Plays its animation once on track 0; update leaves the finishing to doAfter(0, dt), which
     * gets no callback here.
     */
    inner class PlayAnimAction(private val animName: String) : BaseAction() {
        override val label: String

        init {
            this.label = "action($animName)"
        }

        override fun getName(): String {
            return label
        }

        override fun update(dt: Float) {
            doAfter(0, dt)
        }

        override fun start() {
            scriptController().play(0, animName, false)
        }
    }

    /**
     * deepLevel picks which of four endings plays once the hole animation is done.
     */
    inner class DigDeepAction(private val deepLevel: Int) : BaseAction() {
        override val label = "digDeep"
        override fun getName(): String {
            return label
        }

        /**
         * Each frame the oil jet is kept on the actor, 4 units higher in y. When doAfter fires,
         * fading starts and level 2 shows the chest, while level 3 attaches the shovel on both
         * tracks.
         */
        override fun update(dt: Float) {
            oilJetActor?.setVisible(true)
            oilJetActor?.setWorldX(actor.worldX)
            oilJetActor?.setWorldY(actor.worldY + 4f)
            oilJetActor?.setWorldZ(actor.worldZ)
            doAfter(0, dt) {
                fading = true
                when (deepLevel) {
                    2 -> setChestVisibleState(true)
                    3 -> {
                        setShovelOnTrack0(true)
                        setShovelOnTrack1(true)
                    }
                }
            }
        }

        /**
         * The actor and the oil-jet skeleton start their hole animations together, with zero mix
         * on the jet. The follow-up is chained to the completion of the actor's track.
         */
        override fun start() {
            val trackEntry = scriptController().play(0, "diging/dig_hole", false)
            setCurrentEntry(trackEntry)
            oilJetActor?.setDirection(actor.direction)
            oilJetSpine()?.setDefaultMix(0f)
            oilJetSpine()?.setAnimation(0, "dig_hole", false)
            when (deepLevel) {
                0 -> trackEntry?.runOnComplete {
                    scriptController().play(0, "diging/climb_out", false)
                    setShovelOnTrack0(false)
                }

                1 -> trackEntry?.runOnComplete {
                    scriptController().play(0, "diging/throw_out_oil", false)
                    scriptController().play(0, "mini_scene/scratch_head", false, true)
                    val oil = oilJetSpine()
                    oil?.setAnimation(0, "oil_jet", false)
                    setShovelOnTrack0(false)
                }

                2 -> trackEntry?.runOnComplete {
                    setCurrentEntry(scriptController().play(0, "diging/throw_out_treasure", false))
                    scriptController().play(0, "diging/climb_out_treasure", false, true)
                    scriptController().play(0, "diging/hole_treasure", false, true)
                    setShovelOnTrack0(false)
                }

                3 -> trackEntry?.runOnComplete {
                    setCurrentEntry(scriptController().play(0, "diging/throw_out_shovel", false))
                    scriptController().play(0, "diging/climb_out_shovel", false, true)
                    setCurrentEntry(scriptController().play(0, "diging/hole_shovel", false, true))
                }
            }
        }
    }

    // Walking speed for "diging/dig": the actor only moves during part of each dig cycle.
    private fun calcDigSpeed(h: GrandpaDigging, name: String, speed: Float): Float {
        // Throws if track 0 has nothing playing, so this speed function needs a current animation.
        val trackEntry = checkNotNull(h.spine().state.getCurrent(0))
        var p: Float = trackEntry.trackTime
        p /= trackEntry.trackDuration
        // p is the fraction of the current loop: trackTime 3.4 over duration 2 gives 1.7, and mod
        // 1 gives 0.7.
        p %= 1f
        if (name == "diging/dig") {
            // Only inside about 0.596 to 0.851 of each loop, roughly a quarter of it, does the
            // actor move, at 40 % of walk speed. At p 0.7 it moves; at p 0.3 it returns 0.
            if (0.59574467f <= p && p <= 0.85106385f) {
                return h.sceneVars().getWalkSpeed() * 0.4f
            } else {
                return 0f
            }
        } else {
            // For any other animation name the function returns NaN.
            return Float.NaN
        }
    }

    /**
     * Digs in a loop until the actor has moved distance units in x from where this action started.
     */
    inner class DigsAction(private val distance: Int) : BaseAction() {
        override val label: String

        init {
            this.label = "digs($distance)"
        }

        override fun getName(): String {
            return label
        }

        override fun update(dt: Float) {
            val dir = Direction.xSign(direction())
            val vx = sceneVars().getSpeed()
            // vx is zero outside calcDigSpeed's window, and then the mover gets 6 as its speed in
            // place of its maximum.
            val speed = if (vx > 0) mover().getMaxSpeed() else 6f
            mover().move(Vector2(vx * dir, 0f), speed, dt)

            // targetPos is reset in start, so with a start x of 200 and distance 10, the action
            // finishes once x reaches 190 or 210.
            val diff = abs(actor.worldX - targetPos.toArray()[0])
            // Uses the same exit conditions as chooseNextAction(), so rain or passing path position
            // 180 cuts a dig short and the next chooseNextAction() leaves the scene.
            val stop = rained || pathPos() > 180f || diff >= distance
            if (stop) {
                finish()
            }
        }

        override fun start() {
            // This overwrites the shared targetPos that startScene set, so the distance counts
            // from the start of this stroke.
            targetPos = currentPos()
            val trackEntry = scriptController().play(0, "diging/dig", true)
            setCurrentEntry(trackEntry)
        }
    }

    /**
     * Plays the treasure dig and shows the chest when doAfter fires.
     */
    inner class TreasureAction : BaseAction() {
        override val label: String

        init {
            this.label = "treasure"
        }

        override fun getName(): String {
            return label
        }

        override fun update(dt: Float) {
            doAfter(0, dt) { treasureReveal() }
        }

        private fun treasureReveal() {
            setChestVisibleState(true)
        }

        override fun start() {
            scriptController().play(0, "diging/dig_treasure", false)
        }
    }

    /**
     * Marks the start of a new dig line for the 125-unit check in chooseNextAction, then finishes
     * at once.
     */
    inner class BeginLineAction : BaseAction() {
        override val label = "beginLine"
        override fun getName(): String {
            return label
        }

        override fun start() {
            lastPos = currentPos()
            finish()
        }
    }

    private fun oilJetSpine(): SpineObject? {
        return oilJetActor?.getSpineObject()
    }

    companion object

    /**
     * Set in startScene and reset by every DigsAction.start; DigsAction.update measures progress
     * from it.
     */
    private var targetPos: Vector2 = Vector2(0f, 0f)
    /**
     * Drawn once while the object is built: 0 digs in lines until the scene ends, 1 digs once and
     * then goes deep.
     */
    private val startCase = random().nextInt(2)

}
