package app.digging

import app.actions.ActionQueue
import app.actions.BaseAction
import app.actions.MoveAction
import app.audio.SoundPlayer
import app.events.EventBus
import app.farm.ActorSpawnEvent
import app.farm.ScriptController
import app.farm.VillageLandscape
import app.farm.VillageLifePart
import app.follow.Human
import app.math.Vector2
import app.scene.SceneHelper
import app.spine.Motion
import app.spine.SpineActor
import app.util.RandomSource
import rs.lib.mp.spine.SpineObject

/**
 * A scene of grandpa's (or grandma's): the script's hooks mapped onto the scene's moments.
 * onCreate makes props and extra actors, registerListeners puts listeners on, startScene queues the
 * entrance, chooseNextAction queues the next actions whenever the queue has run dry (again each round
 * in a looped scene), tick runs every frame, removeListeners cleans up at the end.
 */
open class BaseScenario(name: String, actor: SpineActor) : ActorSpawnEvent(name, actor) {
    /** How the scene was started. */
    class StartInfo(private val immediate: Boolean) {
        fun isImmediate(): Boolean = immediate
    }

    /** Out through the house door: grandpa shows up and plays the home-out clip. */
    class StartAction : BaseAction() {
        override fun getName(): String = "home out"

        override fun start() {
            actor.isVisible = true
            script().getScriptState().play(0, "home_out", false)
        }

        override fun update(dt: Float) = advanceTrack(0, dt)
    }

    /** Waits while the camera is moving. */
    class Pause : BaseAction() {
        override fun getName(): String = "wait for the camera"

        override fun update(dt: Float) {
            if (!actor.landscape.villageModel.sceneHelper.isCameraBusy()) finish()
        }
    }

    private var elapsedMs = 0L
    private val usedObjects = ArrayList<Any>()
    private val ignored = ArrayList<SpineActor>()
    private val createdActors = ArrayList<SpineActor>()

    // --- hooks -------------------------------------------------------------------------------

    /** Creation: props and extra actors. */
    open fun onCreate() {}

    /** Listeners on. */
    open fun registerListeners() {}

    /** Start: queue the entrance and the first actions. */
    open fun startScene() {}

    /** The queue has run dry: queue the next actions, or the exit. */
    open fun chooseNextAction() {}

    /** Every frame, dtMs milliseconds. */
    open fun tick(dtMs: Long) {}

    /** End: listeners off, props disposed. */
    open fun removeListeners() {
        createdActors.forEach { it.dispose() }
        usedObjects.clear()
    }

    /** An actor asked for with spawnActor is in the village. */
    open fun onActorSpawned(data: ActorSpawnData) {}

    override fun resolveWalkAnim(anim: String, flag: Boolean): String? = if (flag) "rotation/0" else null

    override fun getTransitionTime(cur: String, next: String): Float = 0.25f

    override fun getWalkAnim(speed: Float, flag: Boolean): String? = when {
        actor.motion.gait == "run" -> "run"
        speed < 20f -> "walk_normal"
        flag -> "walk/diagonal_walk_45"
        else -> "walk/diagonal_walk_from_45"
    }

    final override fun onStart() {
        onCreate()
        registerListeners()
        startScene()
    }

    override fun onUpdate() = chooseNextAction()

    final override fun onStop() = removeListeners()

    override fun step(dtMs: Long) {
        elapsedMs += dtMs
        super.step(dtMs)
        if (isRunning) tick(dtMs)
    }

    // --- the scene's world -------------------------------------------------------------------

    fun getLandscape(): VillageLandscape = actor.landscape

    fun village(): VillageLifePart = actor.landscape.villageModel

    fun sceneHelper(): SceneHelper = village().sceneHelper

    fun cameraState(): SceneHelper = sceneHelper()

    fun projection(): SceneHelper = sceneHelper()

    fun resetCamera() = sceneHelper().setCameraTarget(app.farm.ActorRef.CameraTarget.RANDOM)

    fun getEventBus(): EventBus = actor.landscape.eventBus

    fun eventBus(): EventBus = getEventBus()

    fun getCharacter(): Human = actor as Human

    fun getMotion(): Motion = actor.motion

    fun mover(): Motion = getMotion()

    fun spineObject(): SpineObject = actor.spineObject

    fun soundPlayer(): SoundPlayer = actor.soundHost

    fun getRandom(): RandomSource = RandomSource

    fun randomSource(): RandomSource = RandomSource

    fun getStartInfo(): StartInfo = StartInfo(true)

    /** Objects this scene occupies, such as the bench. */
    fun getUsedObjects(): MutableList<Any> = usedObjects

    /** Actors this scene takes no notice of. */
    fun ignoredActors(): MutableList<SpineActor> = ignored

    /** Seconds since the scene started. */
    fun getElapsedSeconds(): Float = elapsedMs / 1000f

    fun elapsed(): Float = getElapsedSeconds()

    // --- clips and actions ---------------------------------------------------------------------

    fun getSpineController(): ScriptController = getScriptState()

    fun getAnimator(): ScriptController = getScriptState()

    fun actionScheduler(): ScriptController = getScriptState()

    fun getActionQueue(): ActionQueue = actionQueue()

    fun scheduler(): ActionQueue = actionQueue()

    /** The pair script this scene takes part in, if any. */
    fun getTransitionTarget(): Any? = null

    // --- where grandpa is ------------------------------------------------------------------------

    fun setDirection(d: Int) {
        actor.direction = d
    }

    fun isStartType(flag: Int): Boolean = (flags() and flag.toUInt()) != 0u

    /** The house door. */
    fun homeEntrance(): Vector2 = village().point("home")

    /** In at the house door, out of sight: the entrance starts there. */
    fun prepareStart() {
        actor.setWorldPositionXZ(homeEntrance())
        actor.isVisible = false
    }

    /** Placed at once at the spot plus the offset. */
    fun placeAtLocation(spot: Int, offset: Vector2) {
        actor.setWorldPositionXZ(village().spot(spot).plus(offset))
        actor.isVisible = true
        actor.trace("placed at ${actor.worldPositionXZ}")
    }

    /** The walk home and in. */
    fun createLeaveAction(): Grandpa.HomeInState = Grandpa.HomeInState(homeEntrance())

    fun standAction(): Grandpa.HomeInState = createLeaveAction()

    /** The gait of the walks: 1 walks, 2 or more runs. */
    fun setMoveSpeed(speed: Int) {
        actor.motion.gait = if (speed > 1) "run" else "walk"
    }

    /** Whether grandpa is out in the village, so that he can set off at the given speed. */
    fun canRunTo(speed: Int): Boolean = speed > 0 && actor.isSpawned && actor.isVisible

    /** Queues the walk to the spot plus the offset. */
    fun startMove(spot: Int, offset: Vector2) =
        addAction(MoveAction(spot, MoveAction.MoveMode.MOVE_OFFSET).apply { setOffset(offset) })

    fun groundPosition(): Vector2 = actor.worldPositionXZ

    // --- props and other actors ----------------------------------------------------------------

    /** A prop: a skeleton actor on grandpa, hidden until attached; onLoaded runs when it has loaded. */
    fun createProp(name: String, anim: String, scale: Float, onLoaded: (SpineActor) -> Unit): SpineActor {
        val prop = SpineActor(actor.context)
        prop.name = name
        prop.setSkeleton(name)
        prop.scale = scale
        prop.isVisible = false
        prop.spineObject.setAnimation(0, anim, true)
        actor.addChild(prop)
        createdActors.add(prop)
        prop.onLoaded { onLoaded(it); Unit }
        return prop
    }

    /** Puts the named actor into the village, offset units beside this one; onActorSpawned follows. */
    fun spawnActor(data: ActorSpawnData) {
        val spawned = village().actor(data.name)
        spawned.worldX = actor.worldX + data.offset
        spawned.worldZ = actor.worldZ
        spawned.isVisible = true
        actor.requireParent().addChild(spawned)
        data.actor = spawned
        spawned.trace("spawned at ${spawned.worldPositionXZ}")
        spawned.onLoaded { onActorSpawned(data); Unit }
    }
}
