/*
 * Runs a scene in which the actor stands by the tree and kicks, shakes, juggles, collects or eats,
 * while the "tree_spn" spine and a separate "tree_add" actor play matching animations chosen by
 * season. startScene fills the action queue with TreeAction and ShakeMega2Action steps. Each
 * step's start picks the actor, tree and extra-actor animations and hooks sound listeners. Its
 * update eases the actor to placement 8 and waits until both the actor and the tree have finished.
 * chooseNextAction and a "rain" event both queue the exit, and fadeOut plus treeActor are the
 * state shared with tick.
 */
package app.digging

import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.HideAction
import app.actions.IdleAction
import app.actions.ShowAction
import app.actions.WaitAction
import app.events.EventBus
import app.spine.SpineActor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import app.math.Vector2
import app.math.Vector3
import app.graphics.createColorTransform
import kotlin.reflect.KClass

class GrandpaAppleTree(actor: SpineActor): BaseScenario("grandpa_apple_tree", actor), EventBus.EventListener<Any> {
	/**
	 * Set only by chooseNextAction and read by tick; nothing shown here resets it, so once set the
	 * extra actor keeps fading.
	 */
	private var fadeOut = false
	/**
	 * Assigned in onCreate and null before that, which is why findSpineObject and every
	 * getTreeActor caller use safe calls.
	 */
	private var treeActor: SpineActor? = null
	/**
	 * Indexed by the action number after adjustForSeason, e.g. action 7 plays "apple/collection"
	 * and 8 plays "apple/eat"; resolveWalkAnim and getTransitionTime also match names against it.
	 */
	private val mainAnimations = arrayOf(
		"mini_scene/kick_the_apple_tree",
		"apple/shake_apple_tree",
		"apple/shake_apple_tree_mega",
		"apple/juggle apples",
		"mini_scene/look_in_the_sky",
		"mini_scene/kick_the_winter_tree",
		"mini_scene/shake_winter_tree_mega",
		"apple/collection",
		"apple/eat",
	)
	/**
	 * Index 8, "idle", is the loop tryReturnToIdle restores; other indices come from
	 * findSeasonAnimIndex or ShakeMega2Action.start.
	 */
	private val treeAnimations = arrayOf("kick_apple_tree", "shake_apple_tree", "shake_apple_tree_mega", "shake_apple_tree_mega2",
		"kick_autumn_tree", "shake_autumn_tree_mega", "kick_winter_tree", "shake_winter_tree_mega", "idle"
	)
	/**
	 * Indexed by findSoundEventIndex results 0 to 2 to animate the extra actor; index 2 is also
	 * passed when that actor is created.
	 */
	private val winterAnimations = arrayOf("kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega")
	/**
	 * The only season in which choice 0 of the random loop and the collect/juggle/eat ending are
	 * used.
	 */
	private val summerSeasons = listOf("summer")

	/**
	 * Forwarders that let the inner action classes reach private members through an explicit
	 * scenario argument.
	 */
	companion object {
		// Maps an action number to a mainAnimations index: in winter 0 becomes 5
		// ("mini_scene/kick_the_winter_tree") and 2 becomes 6
		// ("mini_scene/shake_winter_tree_mega"); every other case returns the input unchanged.
		private fun adjustForSeason(tree: GrandpaAppleTree, i: Int): Int {
			return when (i) {
				0 -> {
					if (tree.landscapeContext().landscape().seasonInfo().seasonId() == "winter") {
						5
					} else {
						i
					}
				}
				2 -> {
					if (tree.landscapeContext().landscape().seasonInfo().seasonId() == "winter") {
						6
					} else {
						i
					}
				}
				else -> i
			}
		}

		private fun getMainAnimations(tree: GrandpaAppleTree): Array<String> = tree.mainAnimations
		private fun getTreeSpine(tree: GrandpaAppleTree): SpineObject = tree.findTreeSpine()
		private fun getActorSpine(tree: GrandpaAppleTree): SpineObject? = tree.findSpineObject()
		private fun getTreeActor(tree: GrandpaAppleTree): SpineActor? = tree.treeActor
		private fun getSoundEventIndex(tree: GrandpaAppleTree, i: Int): Int = tree.findSoundEventIndex(i)
		private fun getWinterAnimations(tree: GrandpaAppleTree): Array<String> = tree.winterAnimations
		private fun getSeasonAnimIndex(tree: GrandpaAppleTree, i: Int): Int = tree.findSeasonAnimIndex(i)
		private fun getTreeAnimations(tree: GrandpaAppleTree): Array<String> = tree.treeAnimations
	}

	private fun findTreeSpine(): SpineObject = findTreeActor().getSpine()

	/**
	 * The cast fails with an exception if the root container has no "tree_spn" child or that child
	 * is not a SpineActor.
	 */
	private fun findTreeActor(): SpineActor {
		val childByName = rootContainer().getChildByName("tree_spn")
		return childByName as SpineActor
	}

	private fun findSpineObject(): SpineObject? = treeActor?.getSpine()

	/**
	 * Returns a winterAnimations index for the extra actor, or -1 to leave it hidden. Actions 0
	 * and 1 give 0 in winter only. Actions 2 and 3 give 1 in autumn and 2 in winter. For example,
	 * action 3 in autumn plays "shake_autumn_tree_mega".
	 */
	private fun findSoundEventIndex(i: Int): Int {
		return when (i) {
			0 -> {
				if (landscapeContext().landscape().seasonInfo().seasonId() != "winter") {
					-1
				} else {
					0
				}
			}
			1 -> {
				if (landscapeContext().landscape().seasonInfo().seasonId() != "winter") {
					-1
				} else {
					0
				}
			}
			in 2..3 -> {
				when (landscapeContext().landscape().seasonInfo().seasonId()) {
					"autumn" -> 1
					"winter" -> 2
					else -> -1
				}
			}
			else -> -1
		}
	}

	/**
	 * Returns a treeAnimations index. Action 0 becomes 4 in autumn and 6 in winter. Actions 2 and
	 * 3 become 5 and 7. In other seasons, and for any other action such as 1, the index is the
	 * action itself, so action 1 always plays "shake_apple_tree".
	 */
	private fun findSeasonAnimIndex(i: Int): Int {
		return when (i) {
			0 -> {
				when (landscapeContext().landscape().seasonInfo().seasonId()) {
					"autumn" -> 4
					"winter" -> 6
					else -> i
				}
			}
			in 2..3 -> {
				when (landscapeContext().landscape().seasonInfo().seasonId()) {
					"autumn" -> 5
					"winter" -> 7
					else -> i
				}
			}
			else -> i
		}
	}

	/**
	 * For any of this scene's animations, rotation resolves to "rotation/0" and the non-rotating
	 * case gets null; other names go to the base class.
	 */
	override fun resolveWalkAnim(walkAnim: String, useRotation: Boolean): String? {
		return if (mainAnimations.contains(walkAnim)) {
			if (useRotation) "rotation/0" else null
		} else {
			super.resolveWalkAnim(walkAnim, useRotation)
		}
	}

	override fun getTransitionTime(cur: String, next: String): Float {
		// Juggling (index 3) and eating (index 8) start with no blend time; every other target
		// uses the base transition.
		return if (next != mainAnimations[3] && next != mainAnimations[8]) {
			super.getTransitionTime(cur, next)
		} else {
			0.0f
		}
	}

	override fun registerListeners() {
		super.registerListeners()
		sounds().mixer().play("tree_shake")
		eventBus().register(this)
		// Hides the extra actor until an action's start shows it; if treeActor is still null this
		// does nothing.
		findSpineObject()?.setVisible(false)
	}

	override fun onEvent(value: Any) {
		// The unchecked cast throws if the bus delivers anything other than EventData.
		handleRainEvent(value as EventBus.EventData)
	}

	override fun startScene() {
		// With flag 1 set, the flag is consumed and the scene starts at placement 8 looking at the
		// sky; otherwise the actor is reset and delayed, waiting first when the landscape is ready
		// but the home is not loaded.
		if (isFlagSet(1)) {
			clearFlag(1)
			teleportTo(8, 0.0f, -1.0f)
			this.addAction(TreeAction(4))
		} else {
			resetTo()
			if (landscapeState().isReady() && !this.home().isLoaded()) {
				addAction(WaitAction())
			}
			this.addAction(DelayAction(8))
		}
		// nextInt(1, 3) yields 1 or 2 and the inclusive range runs one extra pass, so 2 or 3 kicks
		// are queued, each followed half the time by a look at the sky.
		val randomBorders = random().nextInt(1, 3)
		for (i in 0..randomBorders) {
			this.addAction(TreeAction(0))
			if (this.random().nextBoolean()) {
				this.addAction(TreeAction(4))
			}
		}

		val seasonId = this.landscapeContext().landscape().seasonInfo().seasonId()
		when (seasonId) {
			"winter" -> {
				// Winter sets both apple slots to createColorTransform(0.0f), then queues 2 or 3
				// plain shakes and one TreeAction(2), which adjustForSeason turns into the winter
				// mega shake.
				this.findTreeSpine().setSlotColorTransform("apple_1", createColorTransform(0.0f))
				this.findTreeSpine().setSlotColorTransform("apple_2", createColorTransform(0.0f))
				val randomBorders1 = random().nextInt(1, 3)
				for (i in 0..randomBorders1) {
					this.addAction(TreeAction(1))
				}
				this.addAction(TreeAction(2))
			}
			"spring", "naked" -> {
				// Spring and "naked" get the same apple-slot treatment but queue no shakes after
				// the kicks.
				this.findTreeSpine().setSlotColorTransform("apple_1", createColorTransform(0.0f))
				this.findTreeSpine().setSlotColorTransform("apple_2", createColorTransform(0.0f))
			}
			else -> {
				// nextInt(3, 6) yields 3 to 5, so 4 to 6 passes run. Outside summer choice 0 is
				// turned into 1, so each pass queues TreeAction(2) with chance 2/3 and
				// ShakeMega2Action with chance 1/3.
				val randomBorders2 = random().nextInt(3, 6)
				for (i in 0..randomBorders2) {
					var choice = random().nextInt(3)
					if (choice == 0 && !summerSeasons.contains(landscapeContext().landscape().seasonInfo().seasonId())) {
						choice = 1
					}
					when (choice) {
						0 -> this.addAction(TreeAction(1))
						1 -> this.addAction(TreeAction(2))
						2 -> this.addAction(ShakeMega2Action())
					}
				}
				if (summerSeasons.contains(landscapeContext().landscape().seasonInfo().seasonId())) {
					// Summer ends with collecting, then either juggling (3) or eating (8); both
					// skip the tree branch in TreeAction.start because the action number is not
					// below 3.
					this.addAction(TreeAction(7))
					if (this.random().nextBoolean()) {
						this.addAction(TreeAction(3))
					} else {
						this.addAction(TreeAction(8))
					}
				}
			}
		}
		// The broadcast goes out before super.startScene, and the rain subscription is made only
		// afterwards.
		this.eventBus().post(EventBus.EventData("tree_shake", this, broadcast = true))
		super.startScene()
		// From here "rain" events reach handleRainEvent through onEvent.
		this.eventBus().subscribe("rain", this)
	}

	/**
	 * The action number selects a mainAnimations entry before season adjustment; only numbers 0 to
	 * 2 also drive the tree and the extra actor.
	 */
	inner class TreeAction(private val action: Int) : BaseAction() {
		override val label: String
			get() = "action($action)"

		override fun update(f: Float) {
			// Ease the actor towards placement 8 and damp its velocity
			val placement = this@GrandpaAppleTree.placements().get(8).position()
			val grandpa = this@GrandpaAppleTree.actor
			val currentX = grandpa.getWorldX()
			// Each call multiplies the remaining distance to the target by e^(-2f): with f = 0.5 s
			// a 1.0 gap shrinks to about 0.37. The z target is placement y minus 1, and velocity
			// is scaled by 0.7 per call whatever f is.
			val delta = -f * 2.0f
			grandpa.setWorldX(placement.components()[0].plus((currentX - placement.components()[0]) * Math.exp(delta.toDouble()).toFloat()))
			val currentZ = grandpa.getWorldZ()
			grandpa.setWorldZ((placement.components()[1].minus(1.0f)).plus((currentZ - (placement.components()[1].minus(1.0f))) * Math.exp(delta.toDouble()).toFloat()))
			val movement = this@GrandpaAppleTree.movement()
			val velocity = movement.velocity()
			movement.setVelocity(Vector3(velocity.components()[0].times(0.7f), velocity.components()[1].times(0.7f), velocity.components()[2].times(0.7f)))
			val self = this@GrandpaAppleTree
			this@TreeAction.waitUntil(f) {
				tryReturnToIdle(self)
			}
			// The extra actor copies the actor's position, one unit lower in z, after the easing
			// has been applied.
			getTreeActor(this@GrandpaAppleTree)?.setWorldX(this@GrandpaAppleTree.actor.getWorldX())
			getTreeActor(this@GrandpaAppleTree)?.setWorldY(this@GrandpaAppleTree.actor.getWorldY())
			getTreeActor(this@GrandpaAppleTree)?.setWorldZ(this@GrandpaAppleTree.actor.getWorldZ().minus(1.0f))
		}

		override fun start() {
			val velocity = this@GrandpaAppleTree.movement().velocity()
			// Copies the components of Vector2(0.0f) into velocity x and z, leaving y as it was.
			val position = Vector2(0.0f)
			velocity.components()[0] = position.components()[0]
			velocity.components()[2] = position.components()[1]
			val animIndex = adjustForSeason(this@GrandpaAppleTree, action)
			val self = this@GrandpaAppleTree
			val entry = this@GrandpaAppleTree.script().setAnimation(0, getMainAnimations(this@GrandpaAppleTree)[animIndex], false)
			// Sound listeners depend on the resolved index: 0 and 5 kick, 1 plain shake, 2 mega
			// shake. Indices such as 6 (a winter TreeAction(2)) or 3, 4, 7 and 8 get no listener.
			when (animIndex) {
				5, 0 -> {
					entry?.setListener { state, i, trackEntry, eventName ->
						playKickSound(self, state, i, trackEntry, eventName)
					}
				}
				1 -> {
					entry?.setListener { state, i, trackEntry, eventName ->
						playTreeShakeSound(self, state, i, trackEntry, eventName)
					}
				}
				2 -> {
					entry?.setListener { state, i, trackEntry, eventName ->
						playTreeShake2Sound(self, state, i, trackEntry, eventName)
					}
				}
			}
			// Only actions 0 to 2 touch the tree spine; higher actions leave its current animation
			// running.
			if (action < 3) {
				val treeAnimIndex = getSeasonAnimIndex(this@GrandpaAppleTree, action)
				val entry1 = getTreeSpine(this@GrandpaAppleTree).setAnimation(0, getTreeAnimations(this@GrandpaAppleTree)[treeAnimIndex], false, false)
				entry1.setListener { state, i, trackEntry, eventName ->
					playKick2Sound(self, state, i, trackEntry, eventName)
				}
				// A non-negative result indexes winterAnimations and shows the "tree_add" actor,
				// which registerListeners hid. -1 keeps it hidden.
				val soundEventIndex = getSoundEventIndex(this@GrandpaAppleTree, this.action)
				if (soundEventIndex >= 0) {
					getTreeActor(this@GrandpaAppleTree)?.setVisible(true)
					getTreeActor(this@GrandpaAppleTree)?.setScale(this@GrandpaAppleTree.actor.getScale())
					val spineObject = getActorSpine(this@GrandpaAppleTree)
					spineObject?.setAnimation(0, getWinterAnimations(this@GrandpaAppleTree)[soundEventIndex], false, false)
				}
			}
		}

		private fun playKickSound(tree: GrandpaAppleTree, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
			// Reacts only to Spine EVENT callbacks named "snd", loading the sound again on each
			// event; the other callback kinds are ignored.
			if (i == SpineTrackEntry.EVENT && eventName == "snd") {
				val sound = tree.context().loadSound("kick.ogg")
				tree.context().playSound(sound)
			}
		}

		private fun playTreeShakeSound(tree: GrandpaAppleTree, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
			if (i == SpineTrackEntry.EVENT && eventName == "snd") {
				val sound = tree.context().loadSound("treeshake.ogg")
				tree.context().playSound(sound)
			}
		}

		private fun playTreeShake2Sound(tree: GrandpaAppleTree, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
			if (i == SpineTrackEntry.EVENT && eventName == "snd") {
				val sound = tree.context().loadSound("treeshake2.ogg")
				tree.context().playSound(sound)
			}
		}

		private fun playKick2Sound(tree: GrandpaAppleTree, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
			if (i == SpineTrackEntry.EVENT && eventName == "snd") {
				val sound = tree.context().loadSound("kick2.ogg")
				tree.context().playSound(sound)
			}
		}

		// Once both the actor and the tree have finished, loop the tree's idle animation
		private fun tryReturnToIdle(tree: GrandpaAppleTree): Boolean {
			// The first queued action is taken as the current one, and a missing action or tree
			// entry counts as finished. Returning true ends waitUntil and sets the looping idle
			// animation on tree track 0.
			val action = tree.scriptState().actions()[0]
			val idleEntry = getTreeSpine(tree).getState().getCurrent(0)
			val isActionComplete = action == null || action.isComplete()
			val isEntryComplete = idleEntry == null || idleEntry.isComplete()
			return if (isActionComplete && isEntryComplete) {
				getTreeSpine(tree).setAnimation(0, getTreeAnimations(tree)[8], true, false)
				true
			} else {
				false
			}
		}
	}

	/**
	 * Behaves like TreeAction(2), but outside autumn and winter the tree plays
	 * "shake_apple_tree_mega2" (index 3). It also always attaches the mega-shake sound, even when
	 * winter maps the actor to index 6.
	 */
	inner class ShakeMega2Action : BaseAction() {
		override val label: String
			get() = "shakeMega2"

		override fun update(f: Float) {
			// Ease the actor towards placement 8 and damp its velocity
			val placement = this@GrandpaAppleTree.placements().get(8).position()
			val grandpa = this@GrandpaAppleTree.actor
			val currentX = grandpa.getWorldX()
			val delta = -f * 2.0f
			grandpa.setWorldX(placement.components()[0].plus((currentX - placement.components()[0]) * Math.exp(delta.toDouble()).toFloat()))
			val currentZ = grandpa.getWorldZ()
			grandpa.setWorldZ((placement.components()[1].minus(1.0f)).plus((currentZ - (placement.components()[1].minus(1.0f))) * Math.exp(delta.toDouble()).toFloat()))
			val movement = this@GrandpaAppleTree.movement()
			val velocity = movement.velocity()
			movement.setVelocity(Vector3(velocity.components()[0].times(0.7f), velocity.components()[1].times(0.7f), velocity.components()[2].times(0.7f)))
			val self = this@GrandpaAppleTree
			this@ShakeMega2Action.waitUntil(f) {
				tryReturnToIdle(self)
			}
			getTreeActor(this@GrandpaAppleTree)?.setWorldX(this@GrandpaAppleTree.actor.getWorldX())
			getTreeActor(this@GrandpaAppleTree)?.setWorldY(this@GrandpaAppleTree.actor.getWorldY())
			getTreeActor(this@GrandpaAppleTree)?.setWorldZ(this@GrandpaAppleTree.actor.getWorldZ().minus(1.0f))
		}

		override fun start() {
			val velocity = this@GrandpaAppleTree.movement().velocity()
			val position = Vector2(0.0f)
			velocity.components()[0] = position.components()[0]
			velocity.components()[2] = position.components()[1]
			val animIndex = adjustForSeason(this@GrandpaAppleTree, 2)
			val self = this@GrandpaAppleTree
			val entry = this@GrandpaAppleTree.script().setAnimation(0, getMainAnimations(this@GrandpaAppleTree)[animIndex], false)
			entry?.setListener { state, i, trackEntry, eventName ->
				playTreeShake2Sound(self, state, i, trackEntry, eventName)
			}
			// Autumn 5 and winter 7 match findSeasonAnimIndex for action 2; the else branch picks
			// 3 instead of 2.
			val treeAnimIndex = when (this@GrandpaAppleTree.landscapeContext().landscape().seasonInfo().seasonId()) {
				"autumn" -> 5
				"winter" -> 7
				else -> 3
			}
			val entry1 = getTreeSpine(this@GrandpaAppleTree).setAnimation(0, getTreeAnimations(this@GrandpaAppleTree)[treeAnimIndex], false, false)
			entry1.setListener { state, i, trackEntry, eventName ->
				playKick2Sound(self, state, i, trackEntry, eventName)
			}
			// Uses action 2, so the extra actor appears only in autumn (index 1) and winter (index
			// 2).
			val soundEventIndex = getSoundEventIndex(this@GrandpaAppleTree, 2)
			if (soundEventIndex >= 0) {
				getTreeActor(this@GrandpaAppleTree)?.setVisible(true)
				getTreeActor(this@GrandpaAppleTree)?.setScale(this@GrandpaAppleTree.actor.getScale())
				val spineObject = getActorSpine(this@GrandpaAppleTree)
				spineObject?.setAnimation(0, getWinterAnimations(this@GrandpaAppleTree)[soundEventIndex], false, false)
			}
		}

		private fun playTreeShake2Sound(tree: GrandpaAppleTree, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
			if (i == SpineTrackEntry.EVENT && eventName == "snd") {
				val sound = tree.context().loadSound("treeshake2.ogg")
				tree.context().playSound(sound)
			}
		}

		private fun playKick2Sound(tree: GrandpaAppleTree, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
			if (i == SpineTrackEntry.EVENT && eventName == "snd") {
				val sound = tree.context().loadSound("kick2.ogg")
				tree.context().playSound(sound)
			}
		}

		// Once both the actor and the tree have finished, loop the tree's idle animation
		private fun tryReturnToIdle(tree: GrandpaAppleTree): Boolean {
			val action = tree.scriptState().actions()[0]
			val idleEntry = getTreeSpine(tree).getState().getCurrent(0)
			val isActionComplete = action == null || action.isComplete()
			val isEntryComplete = idleEntry == null || idleEntry.isComplete()
			return if (isActionComplete && isEntryComplete) {
				getTreeSpine(tree).setAnimation(0, getTreeAnimations(tree)[8], true, false)
				true
			} else {
				false
			}
		}
	}

	/**
	 * After chooseNextAction sets fadeOut, alpha drops by 1/12 per second, so a fully opaque object
	 * reaches 0 after 12 s.
	 */
	override fun tick(deltaMs: Long) {
		super.tick(deltaMs)
		// Milliseconds become seconds, e.g. 16 ms is 0.016 s, which lowers alpha by about 0.0013;
		// nothing fades while treeActor is null.
		val f = (deltaMs / 1000.0f)
		val obj = findSpineObject()
		if (this.fadeOut && obj != null) {
			obj.setAlpha(obj.getAlpha() - (f / 12.0f))
		}
	}

	override fun chooseNextAction() {
		// Fading starts immediately, while the queued delay, idle, home and exit steps run in
		// order.
		this.fadeOut = true
		this.addAction(DelayAction(2))
		this.addAction(IdleAction())
		this.addAction(homeAction())
		this.addAction(ExitAction())
	}

	override fun onCreate() {
		super.onCreate()
		// prepareScene runs before the extra actor exists, and registerListeners can only hide
		// that actor once it has been created here.
		prepareScene()
		treeActor = createSpineActor("tree_add", winterAnimations[2], 1.0f)
	}

	fun handleRainEvent(event: EventBus.EventData) {
		if (event.type() == "rain") {
			// If the state machine is already in HomeInState or ExitAction, the scene is leaving
			// and the event is ignored.
			if (listOf<KClass<*>>(Grandpa.HomeInState::class, ExitAction::class).contains(stateMachine().currentState())) {
				return
			}
			// Drops every queued tree action and replaces the queue with show, a delay, hide,
			// idle, home and exit.
			this.stateMachine().clearActions()
			this.addAction(ShowAction())
			this.addAction(DelayAction(2))
			this.addAction(HideAction())
			this.addAction(IdleAction())
			this.addAction(homeAction())
			this.addAction(ExitAction())
		}
	}

}
