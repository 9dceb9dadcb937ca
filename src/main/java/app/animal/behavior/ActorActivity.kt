/*
 * An animal's script with shortcuts to its actor's body, pose, facing and renderer; rootActivity
 * is the actor's current script when that is an ActorActivity, else this one.
 */
package app.animal.behavior

import app.farm.ActorSpawnEvent
import app.spine.Motion
import app.spine.SpineActor
import rs.lib.mp.pixi.Renderer

/** An animal's script. */
open class ActorActivity(id: String, actor: SpineActor) : ActorSpawnEvent(id, actor) {
    /**
     * Precondition: the actor must be an Animal, or the cast throws ClassCastException.
     */
    val animal: Animal get() = actor as Animal

    fun body(): Motion = actor.motion

    /**
     * Delegates to the animal, so it has the same precondition.
     */
    fun setPose(pose: DogPose) = animal.setPose(pose)

    fun currentDirection(): Int = actor.direction

    fun renderer(): Renderer = actor.landscape.getRenderer()

    fun setDirection(d: Int) {
        actor.direction = d
    }

    fun direction(): Int = actor.direction

    /** The activity at the root of the actor's scripts. */
    val rootActivity: ActorActivity get() = actor.currentScript() as? ActorActivity ?: this

    fun queueSceneAnim(anim: String) = queueAnim(anim)
}
