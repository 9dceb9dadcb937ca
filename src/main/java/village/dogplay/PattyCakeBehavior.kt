/*
 * Runs a patty-cake game between grandpa and grandma as a pair script, and builds the two
 * ActorBehavior tasks that place each actor. Each step call does one of three things, chosen by
 * the shared count of clap rounds: it plays the opening, one clap round, or the closing confused
 * and consolation clips. ClapAnimation plays each round on track 0 at a speed that grows with
 * patCount and plays a random clap sound on each clap event. The two tasks read facing and
 * groundType when they are built. Their scenarios either follow grandpa home or, if both actors
 * are already busy with patty_cake, idle or restart this pair script.
 */
package village.dogplay

import app.digging.BaseScenario
import app.digging.Grandpa
import app.core.Direction as DirectionUtil
import app.farm.ActorBehavior
import app.farm.ActorSpawnEvent
import app.farm.DefaultSettings
import app.farm.VillageLandscape
import app.farm.VillageLifePart
import app.follow.GrandpaFollowScript
import app.grandma.GrandmaActor
import app.grandma.GrandmaGoBase
import app.util.RandomPicker
import app.util.WeightedPicker
import app.actions.BaseAction
import app.actions.ClearAnims
import app.actions.ReturnHome
import app.spine.AnimationConfig
import app.spine.SpineActor
import app.terrain.Terrain
import app.terrain.Terrain.TerrainType
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.floor
import kotlin.random.Random

/**
 * Drives one patty-cake game between grandpa and grandma. runStep() runs grandpa's BaseScenario side
 * and runClientStep() runs grandma's GrandmaGoBase side. Both sides share patCount and useVariant, so
 * they end on the same round.
 */
class PattyCakeBehavior(private val grandpa: Grandpa, private val grandma: GrandmaActor) : ActorPairScript(grandpa, grandma) {
    /**
     * Both sides add one per clap round, so one round of each side adds two.
     */
    private var patCount = 0
    private val landscape = grandpa.landscape as VillageLandscape
    private val villageData = landscape.villageData
    /**
     * Start direction for grandpa. randomize() sets it to 1 or 2, and grandma gets the opposite.
     */
    private var facing = 2
    /**
     * Chosen by randomize(). TREE moves both tasks down by 51 through treeOffset.
     */
    private var groundType = TerrainType.ROAD
    /**
     * Only runClientStep() clears this flag. Until grandma's side has run once, runStep() keeps taking the
     * opening branch.
     */
    private var started = true
    /**
     * With maxCount 1, the closing branch begins once halfCount reaches 1, which means patCount
     * has reached 2.
     */
    private val maxCount = 1
    /**
     * Drawn once per game with chance 0.7 and read by both sides, so they pick matching clips.
     * True picks the confused and consolation clips, false the ones ending in 2.
     */
    private val useVariant = Random.nextDouble() < 0.7

    override fun cleanup() {}
    override fun runStep(s: ActorSpawnEvent) {
        require(s is BaseScenario)
        if (started) {
            // Puts grandpa 1 below the primary actor's worldZ in depth, then walks him to grandma
            // with offset -75, 0.
            s.spawned.pseudoZ = primary().actor().worldZ - 1f
            s.queueAnim("patty_cake/start")
            grandpa.walkTo(grandma, -75f, 0f)
            return
        }
        // Trace: grandpa's first clap round makes patCount 1 and grandma's makes it 2. halfCount
        // is then 1, so the next call on either side takes this closing branch.
        if (halfCount >= maxCount) {
            s.add(ClearAnims())
            playAnimation(s, confusedAnim)
            // Moves grandpa onto grandma and puts his depth 1 above the primary actor's worldZ for
            // the consolation clip.
            s.addCallback { grandpa.moveTo(grandma); s.spawned.pseudoZ = primary().actor().worldZ + 1f }
            s.add(ClearAnims())
            // Without the variant, GrandpaWinAnimation plays the clip so that its after_candy_pass
            // event can move pseudoZ back below. With the variant, the clip is only queued.
            if (!useVariant) s.add(GrandpaWinAnimation(consolationAnim))
            else s.queueAnim(consolationAnim)
            // Sets pseudoZ to NaN after the consolation step and before the actor is reset and the
            // script finished.
            s.addCallback { s.spawned.pseudoZ = Float.NaN }
            s.addCallback { s.actor().reset(); s.finish() }
        } else {
            s.add(ClearAnims())
            playAnimation(s, "patty_cake/default")
            patCount++
        }
    }

    override fun runClientStep(s: ActorSpawnEvent) {
        require(s is GrandmaGoBase)
        if (started) {
            s.queueAnim("patty_cake/start"); started = false; return
        }
        if (halfCount >= maxCount) {
            s.add(ClearAnims()); playAnimation(s, confusedAnim)
            // Only the variant adds a laughter clip between the confused and consolation clips.
            if (useVariant) s.queueAnim("patty_cake/laughter")
            s.add(ClearAnims())
            s.queueAnim(consolationAnim)
            s.addCallback { s.actor().reset(); s.finish() }
        } else {
            s.add(ClearAnims())
            playAnimation(s, "patty_cake/default")
            patCount++
        }
    }

    private fun playAnimation(s: ActorSpawnEvent, anim: String) {
        s.add(ClapAnimation(anim))
    }

    private val confusedAnim get() = if (useVariant) "patty_cake/confused" else "patty_cake/confused2"
    private val consolationAnim get() = if (useVariant) "patty_cake/consolation" else "patty_cake/consolation2"
    private val halfCount get() = patCount / 2
    private val treeOffset
        get() = when (groundType) {
            // TREE gives an offset of 51; ROAD and any other type give 0.
            TerrainType.TREE -> 51
            else -> 0
        }
    val groundSpec: Terrain get() = villageData.sceneHelper.spec(groundType)
    val currentFacing: Int get() = facing
    val sceneVillageData: VillageLifePart get() = villageData
    /**
     * Clip speed. With maxCount 1, patCount 0 or 1 gives (0/1 + 1) * 1.5 = 1.5, and patCount 2 or
     * 3 gives (1 + 1) * 1.5 = 3.0.
     */
    private val scale: Float get() = (floor(patCount / 2f) / maxCount + 1) * 1.5f
    val isVariant: Boolean get() = useVariant

    /**
     * Must run before either task is constructed, because their init blocks read facing and
     * groundType.
     */
    fun randomize() {
        facing = if (Random.nextBoolean()) 1 else 2
        val picker = WeightedPicker(arrayOf(Pair(0.5f, TerrainType.ROAD), Pair(0.4f, TerrainType.TREE)))
        groundType = picker.pick()
    }

    companion object


    private inner class ClapAnimation(private val anim: String) : BaseAction() {
        override fun getName(): String =
            "clap"

        override fun update(dt: Float) {
            // Moves track 0 forward by dt each frame, which drives the clip set in start().
            advanceTrack(0, dt)
        }

        override fun start() {
            // Plays the clip once on track 0 at the current scale. If setAnimation returns null,
            // ?. skips the listener.
            script().spine().setAnimation(0, AnimationConfig(anim, false, timeScale = scale))?.setListener { _, type, _, event ->
                if (type != SpineTrackEntry.EVENT) return@setListener
                // nextInt(1, 10) gives 1 to 9, so the sound names run from clap1 to clap9 or
                // clapd1 to clapd9. Any other event name plays no sound.
                val i = Random.nextInt(1, 10)
                val name = when (event) {
                    "clap" -> "clap$i"
                    "clap_double" -> "clapd$i"
                    else -> null
                }
                if (name != null) {
                    script().soundPlayer().play(name)
                }
            }
        }
    }

    private inner class GrandpaWinAnimation(private val anim: String) : BaseAction() {
        override fun getName(): String =
            "grandpaWin"

        override fun update(dt: Float) {
            advanceTrack(0, dt)
        }

        override fun start() {
            script().spine().setAnimation(0, AnimationConfig(anim, false))?.setListener { _, type, _, event ->
                if (type != SpineTrackEntry.EVENT) return@setListener
                if (event == "after_candy_pass") {
                    // Moves grandpa back to 1 below the primary actor's worldZ, undoing the +1 set
                    // before the consolation clip.
                    script().spawned.pseudoZ = this@PattyCakeBehavior.primary().actor().worldZ - 1f
                }
            }
        }
    }

    inner class GrandmaPattyCakeTask : ActorBehavior() {
        init {
            // Grandma faces the opposite of grandpa's direction and stands 83 units toward the
            // side given by sign(currentFacing), while grandpa has offset 0.
            setStartDirection(DirectionUtil.opposite(currentFacing))
            setOffsetY(treeOffset)
            setOffsetX(DirectionUtil.sign(currentFacing) * 83f)
            // The grid row is the ground spec's gridY minus the actor's cell Y, plus 1. For
            // example, gridY 10 with cell Y 4 gives 7.
            setGridY(groundSpec.gridY() - sceneVillageData.cellMap().find(actorKey()).position().coords()[1] + 1)
            setAutoStart(true)
        }

        inner class GrandmaGoState(mb: GrandmaActor) : GrandmaGoBase("go", mb) {
            private fun usesVariant(): Boolean = this@PattyCakeBehavior.isVariant

            /**
             * Patty-cake, dance and idle clips cannot be interrupted; other clips follow the base
             * rule.
             */
            override fun canInterrupt(baseAnim: String): Boolean {
                return when {
                    baseAnim.startsWith("patty_cake") -> false
                    baseAnim.startsWith("dance") -> false
                    baseAnim.startsWith("idle") -> false
                    else -> super.canInterrupt(baseAnim)
                }
            }

            fun getGrandpa(): Grandpa = villageLife().grandpa()

            override fun removeListeners() {
                human().resetState()
            }

            override fun startScene() {
                // When both actors are busy with patty_cake, grandma queues an idle clip only if
                // grandpa's current scene is patty_cake, and otherwise adds nothing.
                if (human().isBusyWith("patty_cake") && getGrandpa().isBusyWith("patty_cake")) {
                    if (getGrandpa().currentSceneName() == "patty_cake") {
                        this.queueAnim("idle/0")
                    }
                    return
                }
                // With the variant, grandma dances, and grandpa's celebration runs only without
                // it, so one of them celebrates per game.
                if (usesVariant()) {
                    this.queueAnim("dance/happy/start")
                    this.queueAnim("dance/happy/default")
                    this.queueAnim("dance/happy/end")
                }
                val f = human()
                val s = DefaultSettings()
                s.setRepeat(true)
                // Follows grandpa with repeat on; ReturnHome is queued after the follow.
                this.addFollow(GrandpaFollowScript(f, s))
                this.add(ReturnHome())
            }
        }

        override fun createScript(actor: SpineActor): GrandmaGoState {
            return GrandmaGoState(actor as GrandmaActor)
        }
    }

    inner class GrandpaPattyCakeTask : ActorBehavior() {
        init {
            setOffsetY(treeOffset)
            setStartDirection(currentFacing)
            setOffsetX(0f)
            setGridY(groundSpec.gridY() - sceneVillageData.cellMap().find(actorKey()).position().coords()[1] + 1)
            setAutoStart(true)
        }


        inner class GrandpaGoState(g: Grandpa) : BaseScenario("go", g) {
            private fun isNotVariant(): Boolean = !this@PattyCakeBehavior.isVariant

            /**
             * Grandpa blocks interruption only for patty_cake clips, while grandma also blocks
             * dance and idle.
             */
            override fun canInterrupt(baseAnim: String): Boolean {
                when {
                    baseAnim.startsWith("patty_cake") -> return false
                    else -> return super.canInterrupt(baseAnim)
                }
            }

            fun getGrandma(): GrandmaActor = villageLife().grandma()

            override fun removeListeners() {
                human().resetState()
            }

            override fun startScene() {
                // When both are busy, grandpa scratches his head if grandma is already in the
                // patty_cake scene. Otherwise he starts this same pair script from a callback.
                if (human().isBusyWith("patty_cake") && getGrandma().isBusyWith("patty_cake")) {
                    if (getGrandma().currentSceneName() == "patty_cake") {
                        this.queueAnim("mini_scene/scratch_head")
                    } else {
                        this.addCallback { startPairScript(this@PattyCakeBehavior) }
                    }
                    return
                }
                if (isNotVariant()) {
                    this.queueAnim(RandomPicker.pick(Grandpa.celebrationAnims()))
                }
                val grandpaActor = grandpaActor()
                val s = DefaultSettings()
                s.setRepeat(true)
                this.addFollow(GrandpaFollowScript(grandpaActor, s))
                this.add(ReturnHome())
            }
        }

        override fun createScript(actor: SpineActor): GrandpaGoState {
            // The cast is unchecked, so an actor that is not a Grandpa throws ClassCastException.
            return GrandpaGoState(actor as Grandpa)
        }
    }
}
