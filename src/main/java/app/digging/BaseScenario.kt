package app.digging

import app.actions.ActionQueue
import app.actions.BaseAction
import app.actions.MoveAction
import app.actions.MoveToAction
import app.actions.Wait
import app.audio.SoundPlayer
import app.events.EventBus
import app.farm.ActorSpawnEvent
import app.farm.LandscapeContext
import app.farm.Location
import app.farm.ScriptController
import app.farm.VillageLandscape
import app.farm.VillageLifePart
import app.farm.SpotPath
import app.farm.Viewport
import app.farm.Weather
import app.core.Direction
import app.core.DevSettings
import app.farm.ActorRef
import app.util.WeightedPair
import village.dogplay.ActorPairScript
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.pixi.Stage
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
    class StartAction(private val clip: String = "home_out") : BaseAction() {
        override fun getName(): String = "home out"

        override fun start() {
            actor.isVisible = true
            script().getScriptState().play(0, clip, false)
        }

        override fun update(dt: Float) = advanceTrack(0, dt)
    }

    typealias HomeInState = Grandpa.HomeInState

    /** Who a scene's actor does things with: grandpa's is grandma. */
    class Partner(private val actor: SpineActor) {
        fun getActor(): SpineActor = actor
    }

    /** Rain and no umbrella: he stops and stands. */
    typealias ResetAction = app.actions.ResetPoseAction

    /** The entrance under the name the woodcutter gives it. */
    typealias Reset = StartAction

    /** Waits while the camera is moving. */
    class Pause : BaseAction() {
        override fun getName(): String = "wait for the camera"

        override fun update(dt: Float) {
            if (!actor.landscape.villageModel.sceneHelper.isCameraBusy()) finish()
        }
    }

    companion object {
        /** The slots that show only in the standing pose. */
        val SLOT_NAMES = arrayOf("rotation_front", "rotation_back")
    }

    private var path: SpotPath? = null
    private var defaultDirection = 0
    private var interaction: ActorPairScript? = null
    private val layout = Vector2(0f)
    private var elapsedMs = 0L
    private var looped = false
    private var exitPoint = 0
    private val usedObjects = ArrayList<Any>()
    private val ignored = ArrayList<SpineActor>()
    private val createdActors = ArrayList<SpineActor>()

    // --- hooks -------------------------------------------------------------------------------

    /** Creation: props and extra actors. */
    open fun onCreate() {}

    /** Listeners on. */
    open fun registerListeners() {}

    /** Listeners on for the interaction requests of others. */
    open fun subscribeInteraction() {}

    /** Start: queue the entrance and the first actions. */
    open fun startScene() {}

    /** The queue has run dry: queue the next actions, or the exit. */
    open fun chooseNextAction() {}

    /** Every frame, dtMs milliseconds. */
    open fun tick(dtMs: Long) {}

    /** End: listeners off, props detached. */
    open fun removeListeners() {
        usedObjects.clear()
    }

    /** Every frame: the props' clips. */
    open fun applyPropAnimations() {}

    /** An actor asked for with spawnActor is in the village. */
    open fun onActorSpawned(data: ActorSpawnData) {}

    override fun resolveWalkAnim(anim: String, turning: Boolean): String? = if (turning) "rotation/0" else null

    override fun getTransitionTime(cur: String, next: String): Float = 0.25f

    override fun getWalkAnim(angle: Float, towardBack: Boolean): String? = when {
        actor.motion.gait == "run" -> "run"
        angle < 20f -> "walk_normal"
        towardBack -> "walk/diagonal_walk_45"
        else -> "walk/diagonal_walk_from_45"
    }

    final override fun onStart() {
        defaultDirection = actor.direction
        onCreate()
        registerListeners()
        subscribeInteraction()
        startScene()
    }

    override fun onUpdate() = chooseNextAction()

    /** The scene's end: its clean-up, then its extra actors are disposed. */
    final override fun onStop() {
        removeListeners()
        createdActors.forEach { it.dispose() }
    }

    override fun step(dtMs: Long) {
        elapsedMs += dtMs
        super.step(dtMs)
        if (!isRunning) return
        applyPropAnimations()
        tick(dtMs)
    }

    override fun keepsRunning(): Boolean = looped

    /** A looped scene is asked for its next actions again each round, until its time is up. */
    fun setLooped(b: Boolean) {
        looped = b
    }

    /** The start mode, as the start flags. */
    fun setMode(mode: Int) = setFlags(mode.toUInt())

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

    fun body(): Motion = getMotion()

    override fun spineActor(): Human = actor as Human

    fun actorRef(): Human = spineActor()

    fun getSceneActors(): Human = spineActor()

    fun getActorSpine(): SpineObject = actor.spineObject

    fun movement(): Motion = getMotion()

    fun landscapeContext(): LandscapeContext = actor.context

    fun landscapeView(): VillageLandscape = actor.landscape

    fun landscapeState(): VillageLandscape = actor.landscape

    /** The container grandpa stands in. */
    fun rootContainer(): DisplayObject = actor.requireParent()

    /** Grandpa's house. */
    fun home(): SpineActor = village().actor("house")

    fun sounds(): SoundPlayer = soundPlayer()

    fun context(): SoundPlayer = soundPlayer()

    fun stage(): Stage = actor.landscape.stage

    fun getStage(): Stage = stage()

    /** The hour of the day. */
    fun getHour(): Double = actor.landscape.hour

    /** The scene's actor. */
    @get:JvmName("characterActor")
    val character: SpineActor get() = actor

    /** Points on grandpa: where he holds things, from the layout. */
    fun getPlace(): VillageLifePart.Place = village().Place(actor)

    fun getStageContainer(): Stage = stage()

    fun getGround(): SceneHelper = sceneHelper()

    fun spawnBounds(): Viewport = village().viewport

    /** Layout offsets of the skeleton: [1] is added to the ground z. */
    fun spineLayout(): Vector2 = layout

    fun setLayer(layer: Int) = actor.setLayer(layer)

    fun getSpineObject(): SpineObject = actor.spineObject

    fun getSoundPlayer(): SoundPlayer = soundPlayer()

    fun random(): RandomSource = RandomSource

    fun weather(): Weather = actor.landscape.getWeather()

    fun location(): Location = Location(actor, village().level)

    fun getStats(): Location = location()

    fun getLandscapeContext(): LandscapeContext = actor.context

    fun getContext(): LandscapeContext = actor.context

    fun getLandscapeView(): VillageLandscape = actor.landscape

    fun tweens(): VillageLifePart.Spots = village().spots

    fun landmarks(): VillageLifePart.Spots = village().spots

    fun getGraph(): VillageLifePart.Spots = village().spots

    fun placements(): VillageLifePart.Spots = village().spots

    fun mover(): Motion = getMotion()

    fun spineObject(): SpineObject = actor.spineObject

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

    fun getElapsedTime(): Float = getElapsedSeconds()

    /** How far along its way the scene is: its seconds. */
    fun pathPos(): Float = getElapsedSeconds()

    // --- clips and actions ---------------------------------------------------------------------

    fun getSpineController(): ScriptController = getScriptState()

    fun getAnimator(): ScriptController = getScriptState()

    fun actionScheduler(): ScriptController = getScriptState()

    fun sceneVars(): ScriptController = getScriptState()

    fun scriptController(): ScriptController = getScriptState()

    fun animator(): ScriptController = getScriptState()

    fun animationController(): ScriptController = getScriptState()

    fun getAnimationController(): ScriptController = getScriptState()

    /** Sets the clip of an attached prop. */
    fun setAttachmentAnimation(name: String, anim: String, speed: Float) = getCharacter().setPropAnimation(name, anim, speed)

    fun getActionQueue(): ActionQueue = actionQueue()

    fun scriptState(): ScriptController = getScriptState()

    fun stateMachine(): ActionQueue = actionQueue()

    fun script(): ScriptController = getScriptState()

    fun queueAnimation(anim: String) = queueAnim(anim)

    fun scheduler(): ActionQueue = actionQueue()

    /** The pair script this scene has started with another, if any. */
    fun getTransitionTarget(): ActorPairScript? = interaction

    fun getInteraction(): ActorPairScript? = interaction

    fun setInteraction(pair: ActorPairScript?) {
        interaction = pair
    }

    fun partner(): Partner = Partner(village().getGrandma())

    /** Starts the actor-form pair script with this scene as the first side. */
    fun startPairScript(pair: ActorPairScript) = pair.start(this)

    fun joinPairScript(pair: ActorPairScript) = pair.start(this)

    /** Queues the script: when its turn comes, it runs in this scene's place until it ends. */
    fun addFollow(script: ActorSpawnEvent) = addAction(object : BaseAction() {
        override fun getName(): String = "follow"

        override fun start() = runSubScript(script)

        override fun update(dt: Float) = finishIf(dt) { !script.isRunning }
    })

    fun startScript(script: ActorSpawnEvent) = runSubScript(script)

    /** The scene's actor as a human. */
    fun human(): Human = getCharacter()

    @get:JvmName("mainActorProperty")
    val mainActor: SpineActor get() = actor

    fun grandpaActor(): Grandpa = village().getGrandpa()

    fun getVillageLife(): VillageLifePart = village()

    fun villageLife(): VillageLifePart = village()

    fun getVillage(): VillageLifePart = village()

    /** The standing states of the village: markers().remove(name) clears one. */
    fun markers(): EventBus = eventBus()


    /** Whom this scene asks for an interaction: the partner. */
    fun getInteractionTarget(): ActorRef = partner().getActor()

    fun isLogEnabled(): Boolean = DevSettings.debug

    /** The route out of the house by door d: the clip out, and the one after it. */
    open fun getHomeOutRoute(d: Int): WeightedPair<String, String> = WeightedPair("home_out", "home_out")

    /** Out of the house by door d, along its route. */
    fun leaveHome(d: Int) {
        prepareStart()
        addAction(StartAction(getHomeOutRoute(d).first))
    }

    /** The walk speed, metres per second. */
    fun setWalkSpeed(speed: Float) {
        actor.motion.walkSpeed = speed
    }

    /** Each walk goes at the walk speed times a factor drawn once, 1 ± the variance. */
    fun setWalkSpeedVariance(variance: Float) {
        actor.motion.speedFactor = 1f + variance * (2 * RandomSource.nextFloat() - 1)
    }

    fun getSpeedFactor(): Float = actor.motion.speedFactor

    fun getGait(): String = actor.motion.gait

    // --- where grandpa is ------------------------------------------------------------------------

    fun setDirection(d: Int) {
        actor.direction = d
    }

    fun isStartType(flag: Int): Boolean = (flags() and flag.toUInt()) != 0u

    fun hasFlag(flag: Int): Boolean = isStartType(flag)

    fun hasStartFlag(flag: Int): Boolean = isStartType(flag)

    fun isStartMode(flag: Int): Boolean = isStartType(flag)

    fun hasFrames(flag: Int): Boolean = isStartType(flag)

    fun isFlagSet(flag: Int): Boolean = isStartType(flag)

    fun clearFlag(flag: Int) = setFlags(flags() and flag.toUInt().inv())

    fun direction(): Int = actor.direction

    /** The facing the scene started with. */
    fun getDefaultDirection(): Int = defaultDirection

    fun getDirection(): Int = actor.direction

    /** A copy of where the actor stands. */
    fun getCurrentPosition(): Vector2 = actor.worldPositionXZ

    fun currentPos(): Vector2 = getCurrentPosition()

    /** The house door. */
    fun homeEntrance(): Vector2 = village().point("home")

    /** Out of sight where he stands: the entrance (StartAction) starts there. */
    fun prepareStart() {
        actor.isVisible = false
    }

    fun startEntrance() = prepareStart()

    fun resetTo() = prepareStart()

    fun prepareScene() = prepareStart()

    fun prepareEntrance() = prepareStart()

    /** Queues the way out of the house. */
    fun showScene() = addAction(StartAction())

    /** Out in the village where he stands, at rest. */
    fun initActor() {
        actor.isVisible = true
        actor.motion.stop()
    }

    fun initWalkArea() = initActor()

    /** The exit the leave action goes by: a spot, 0 for the house door. */
    fun setExitPoint(spot: Int) {
        exitPoint = spot
    }

    fun placeAt(spot: Int) = placeAtLocation(spot, Vector2(0f))

    fun placeAt(position: Vector2) = placeAtLocation(position, Vector2(0f))

    fun placeNear(spot: Int, offset: Vector2) = placeAtLocation(spot, offset)

    fun jumpToLocation(spot: Int) = placeAtLocation(spot, Vector2(0f))

    /** Placed at once at the spot plus (dx, dz). */
    fun teleportTo(spot: Int, dx: Float, dz: Float) = placeAtLocation(spot, Vector2(dx, dz))

    /** The walks to spots on the path go along it. */
    fun setPath(path: SpotPath) {
        this.path = path
    }

    fun setDirectionalPath(path: SpotPath) = setPath(path)

    /** Along the path, from the path spot nearest to the actor to the spot. */
    override fun route(spot: Int): List<Int> {
        val spots = path?.spots ?: return listOf(spot)
        val to = spots.indexOf(spot)
        if (to < 0) return listOf(spot)
        val from = spots.indices.minBy { kotlin.math.abs(village().spot(spots[it]).x - actor.worldX) }
        return if (from <= to) spots.subList(from, to + 1) else spots.subList(to, from + 1).reversed()
    }

    /** The leg of the path walk under way, from 1; 0 when not walking. */
    fun getPhase(): Int = (actionQueue().current() as? MoveAction)?.leg() ?: 0

    /** Faces the way the sign points. */
    fun setMoveSpeed(kind: Direction.SignKind) = setDirection(kind.direction)

    /** Placed at once at the spot plus the offset. */
    fun placeAtLocation(spot: Int, offset: Vector2) = placeAtLocation(village().spot(spot), offset)

    private fun placeAtLocation(at: Vector2, offset: Vector2) {
        actor.setWorldPositionXZ(at.plus(offset))
        actor.isVisible = true
        actor.trace("placed at ${actor.worldPositionXZ}")
    }

    /** The walk home and in, or out by the exit point when one is set. */
    fun createLeaveAction(): Grandpa.HomeInState =
        Grandpa.HomeInState(if (exitPoint != 0) village().spot(exitPoint) else homeEntrance())

    fun standAction(): Grandpa.HomeInState = createLeaveAction()

    fun defaultExit(): Grandpa.HomeInState = createLeaveAction()

    fun createReturnAction(): Grandpa.HomeInState = createLeaveAction()

    fun homeAction(): Grandpa.HomeInState = createLeaveAction()

    fun createGoBackAction(): Grandpa.HomeInState = createLeaveAction()

    /** Stands and does nothing for a while (setDuration: 1 s unless set). */
    fun createScriptState(): Wait = Wait(1000)

    /** The gait of the walks: 1 walks, 2 or more runs. */
    fun setMoveSpeed(speed: Int) {
        actor.motion.gait = if (speed > 1) "run" else "walk"
    }

    /** Whether grandpa is out in the village, so that he can set off at the given speed. */
    fun canRunTo(speed: Int): Boolean = speed > 0 && actor.isSpawned && actor.isVisible

    /** Queues the walk to the spot plus the offset. */
    fun startMove(spot: Int, offset: Vector2) =
        addAction(MoveAction(spot, MoveAction.MoveMode.MOVE_OFFSET).apply { setOffset(offset) })

    fun startMove(position: Vector2) = addAction(MoveToAction(position))

    /** Queues the walk along the village's frame-id path n. */
    fun playSequence(n: Int) = village().frameIds(n).forEach { addAction(MoveAction(it, MoveAction.MoveMode.MOVE)) }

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

    /** An extra skeleton actor for the scene on grandpa, hidden until shown; disposed when the scene ends. */
    fun createSpineActor(name: String, anim: String, scale: Float): SpineActor {
        val extra = SpineActor(actor.context)
        extra.name = name
        extra.setSkeleton(name)
        extra.scale = scale
        extra.isVisible = false
        extra.worldPositionXZ = actor.worldPositionXZ
        extra.spineObject.setAnimation(0, anim, true)
        actor.addChild(extra)
        createdActors.add(extra)
        return extra
    }

    /** Puts the named actor into the village, offset units beside this one; onActorSpawned follows. */
    fun spawnActor(data: ActorSpawnData) {
        val spawned = village().actor(data.name)
        spawned.worldX = actor.worldX + data.offset
        spawned.worldZ = actor.worldZ
        village().spawn(spawned)
        data.actor = spawned
        spawned.onLoaded { onActorSpawned(data); Unit }
    }
}
