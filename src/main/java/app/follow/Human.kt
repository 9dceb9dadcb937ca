package app.follow

import app.farm.LandscapeContext
import app.math.Vector2
import app.spine.SpineActor

/**
 * A human actor of the village (grandpa, grandma): the props on their skeleton (each a skeleton actor
 * of that name, shown while attached) and what they are busy with.
 */
abstract class Human(context: LandscapeContext) : SpineActor(context), Person {
    private val props = LinkedHashMap<String, SpineActor>()
    private val registered = HashSet<String>()

    /** Which way to face. */
    enum class Facing { RANDOM }

    /** Attaches the named prop to the skeleton: on a track's bone slot, at an offset and angle. */
    fun attachProp(
        track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float,
        offset: Vector2, pivot: Vector2 = Vector2(0f), rotation: Float = 0f, angle: Float = 0f,
    ) {
        if (name in props) return
        val prop = findProp(name)
        props[name] = prop
        prop.isVisible = true
        trace("prop $name on (track $track, slot $slot, offset $offset${if (angle != 0f) ", angle $angle" else ""})")
    }

    fun attachItem(
        track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float,
        offset: Vector2, pivot: Vector2 = Vector2(0f), rotation: Float = 0f, angle: Float = 0f,
    ) = attachProp(track, slot, name, skin, alpha, scale, offset, pivot, rotation, angle)

    fun putAttachment(
        track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float,
        offset: Vector2, pivot: Vector2 = Vector2(0f), rotation: Float = 0f, angle: Float = 0f,
    ) = attachProp(track, slot, name, skin, alpha, scale, offset, pivot, rotation, angle)

    fun addAttachment(track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float, offset: Vector2) =
        attachProp(track, slot, name, skin, alpha, scale, offset)

    /** The prop's actor: a child of this actor, an actor of the scene registered by name, or a new child. */
    private fun findProp(name: String): SpineActor {
        (getChildByName(name) as? SpineActor)?.let { return it }
        if (name in registered) landscape.actors().firstOrNull { it.name == name }?.let { return it }
        return SpineActor(context).also {
            it.name = name
            it.setSkeleton(name)
            addChild(it)
        }
    }

    fun detachProp(name: String) {
        val prop = props.remove(name) ?: return
        prop.isVisible = false
        trace("prop $name off")
    }

    fun removeItem(name: String) = detachProp(name)

    fun removeAttachment(name: String) = detachProp(name)

    /** An actor of the scene that attachProp takes by its name. */
    fun registerActor(name: String) {
        registered.add(name)
    }

    fun hasProp(name: String): Boolean = name in props

    /** The prop the actor plays with: the last attached, while it plays a game with another. */
    fun getCurrentProp(): String? = if (currentScript()?.active()?.pair() != null) props.keys.lastOrNull() else null

    /** Detaches every prop. */
    fun resetProps() = props.keys.toList().forEach { detachProp(it) }

    /** Walks up to the other actor next, stopping at the offset from it: dx along the way this actor faces. */
    fun walkTo(other: SpineActor, dx: Float, dz: Float) {
        val script = checkNotNull(currentScript()) { "$name runs no script" }.active()
        val x = other.worldX + dx * app.core.Direction.xSign(direction)
        script.actionQueue().enqueueNext(app.actions.MoveToAction(app.math.Vector2(x, other.worldZ + dz)))
    }

    /** Steps up close to the other actor. */
    fun moveTo(other: SpineActor) = walkTo(other, -40f, 0f)

    fun currentSceneName(): String? = currentScriptName()

    /** Just beyond the view's edge the way the direction points. */
    fun getOffViewportWorldX(direction: Int): Float =
        if (direction == app.core.Direction.RIGHT) landscape.villageModel.getViewportWidth() + 100f else -100f

    fun hasUmbrella(): Boolean = hasProp("umbrella")

    /** Shows or hides the props attached now. */
    fun setItemsEnabled(b: Boolean) {
        props.values.forEach { it.isVisible = b }
    }

    fun setAttachmentsVisible(b: Boolean) = setItemsEnabled(b)

    /** The attached prop's clip. */
    fun setPropAnimation(name: String, anim: String, speed: Float) {
        val spine = props[name]?.spineObject ?: return
        if (spine.animations[0] != anim) spine.setAnimation(0, anim, true)
        spine.timeScale = speed
    }

    /** Dresses the actor: the skin of the outfit. */
    fun setOutfit(outfit: String) = trace("outfit $outfit")

    /**
     * Fastens the village's actor [child] (the sled) to this actor at the offset (dx, dz), with the
     * actor [rider] (the pig) on it; both follow from then on.
     */
    fun attachChild(
        child: String, skin: String, scaleX: Float, scaleY: Float, x: Float, y: Float,
        dx: Float, dz: Float, rotation: Float, angle: Float, flip: Boolean, rider: String,
    ) {
        val village = landscape.villageModel
        village.actor(child).follow(this, dx, dz)
        village.actor(rider).follow(village.actor(child), 0f, 0f)
        trace("$child fastened on, $rider on it")
    }

    /** Lets the rider and the fastened actor go. */
    fun detachChild(rider: String, child: String) {
        val village = landscape.villageModel
        village.actor(rider).follow(null, 0f, 0f)
        village.actor(child).follow(null, 0f, 0f)
        trace("$child and $rider let go")
    }

    fun isReady(): Boolean = isBusy()

    /** Turns the actor: RANDOM to either side. */
    fun face(facing: Facing) {
        direction = if (app.util.RandomSource.nextBoolean()) app.core.Direction.RIGHT else app.core.Direction.LEFT
        trace("faces ${app.core.Direction.nameOf(direction)}")
    }

    /** Lets go of the game the actor was kept for. */
    fun resetState() {
        setBusyWith(null)
    }
}
