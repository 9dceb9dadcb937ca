package yo.lib.mp.gl.landscape.actor

import app.core.Trace
import app.farm.VillageLandscape
import app.math.Vector2
import physics.PhysicsManager
import rs.lib.mp.gl.actor.DisplayObject
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.Shape

/**
 * Stand-in for the maker's landscape actor: a display object holding a drawn shape (a Convex or a
 * Path), with its place (x, y up negative, z), rotation in radians, the flags the scene sets, and
 * its bodies in the physics stand-in, which writes their poses back each step.
 */
class LandscapeActor(view: VillageLandscape, val content: Shape) : DisplayObject() {
    private var zOrderUpdate = false
    private var coordinateSpace = 0
    private val bodies = ArrayList<Long>()
    private val world get() = PhysicsManager.getEngine().getWorld()

    init {
        name = content.javaClass.simpleName.lowercase()
    }

    fun setZOrderUpdateEnabled(b: Boolean) {
        zOrderUpdate = b
    }

    fun setCoordinateSpace(space: Int) {
        coordinateSpace = space
    }

    /** Handles of the actor's bodies: one for a convex, one per point for a path. */
    fun getPhysicsBody(): List<Long> = bodies

    /** A body with the convex's shape; the parameters are its density, friction, restitution, lift, damping and drag. */
    fun addConvexShape(density: Float, friction: Float, restitution: Float, lift: Float, damping: Float, drag: Float) {
        bodies.add(world.addBody(this, 0, worldX, worldY, lift))
        Trace.log(name, "body added")
    }

    /**
     * A chain of bodies through the path's points, each joined to the one before it; the joints
     * share the rest length. Returns the joint handles.
     */
    fun addRopeShape(restLength: Float, mass: Float, segment: Vector2, drag: Float, collide: Boolean, anchored: Boolean = false): List<Long> {
        val points = (content as Path).getPoints()
        points.forEachIndexed { i, p -> bodies.add(world.addBody(this, i, p.x, p.y, 0f)) }
        Trace.log(name, "rope of ${points.size} bodies, length %.1f".format(java.util.Locale.ROOT, restLength))
        return (1 until bodies.size).map { world.addJoint(bodies[it - 1], bodies[it], restLength / (bodies.size - 1)) }
    }

    /** Joins this actor's body at its local point to the other's body at its local point. */
    fun addJointBall(other: LandscapeActor, body: Int, otherBody: Int, local: Vector2, otherLocal: Vector2): Long =
        world.addBall(bodies[body], local, other.bodies[otherBody])

    fun applyTorque(torque: Float) = bodies.firstOrNull()?.let { world.applyTorque(it, torque) }

    /** Takes the bodies and their joints out of the world; the actor keeps its last pose. */
    fun removeShape() {
        bodies.forEach { world.removeBody(it) }
        bodies.clear()
    }

    /** Written by the physics: the pose of a body. */
    fun pose(index: Int, x: Float, y: Float, rotation: Float) {
        if (content is Path) {
            content.getPoints()[index] = Vector2(x, y)
            return
        }
        worldX = x
        worldY = y
        this.rotation = rotation
    }

    override fun dispose() {
        removeShape()
        super.dispose()
    }
}
