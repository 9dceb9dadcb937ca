package app.actions

import app.math.Vector2
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.spine.SpineObject

/**
 * Carries the actor through a passage: plays the passage skeleton's clip once, then puts the actor
 * into the container at the exit point.
 */
class AnimMotion(
    private val skeleton: SpineObject,
    private val anim: String,
    private val container: DisplayObject,
    private val exit: Vector2,
) : BaseAction() {
    override fun getName(): String = "motion ${skeleton.skeleton}/$anim"

    override fun start() {
        actor.motion.stop()
        skeleton.setAnimation(0, anim, false)
    }

    override fun update(dt: Float) {
        skeleton.update(dt)
        if (skeleton.state.isBusy(0)) return
        container.addChild(actor)
        actor.setWorldPositionXZ(exit)
        finish()
    }
}
