package physics

import app.core.Trace
import app.math.Vector2
import rs.lib.mp.pixi.Convex
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.cos
import kotlin.math.sin

/** Stand-in for the maker's physics: one world of bodies and joints, stepped with simple integration. */
object PhysicsManager {
    private var engine = Engine()

    fun getEngine(): Engine = engine

    /** A new, empty world (a new landscape). */
    fun reset() {
        engine = Engine()
    }
}

class Engine {
    private val world = World()

    fun getWorld(): World = world
}

/**
 * Bodies (a shape's, or one per rope point) joined in chains whose links keep at most their rest
 * length times the length factor. A kite body turns with the torque put on it and rises with the
 * wind; a rope whose first body is pinned holds the kite at its end; a free rope hangs from the kite.
 */
class World {
    private class Body(val owner: LandscapeActor, val index: Int, var x: Float, var y: Float, var angle: Float) {
        var spin = 0f
        var pinned = false
    }

    private class Joint(val a: Long, val b: Long, val rest: Float) {
        var factor = 1f
    }

    private class Ball(val kite: Long, val local: Vector2, val rope: Long)

    private val bodies = LinkedHashMap<Long, Body>()
    private val joints = LinkedHashMap<Long, Joint>()
    private val balls = ArrayList<Ball>()
    private var next = 1L
    private var wind = 0f
    private var tracedFactor = Float.NaN

    fun addBody(owner: LandscapeActor, index: Int, x: Float, y: Float, lift: Float): Long =
        (next++).also { bodies[it] = Body(owner, index, x, y, owner.rotation) }

    fun addJoint(a: Long, b: Long, rest: Float): Long = (next++).also { joints[it] = Joint(a, b, rest) }

    fun addBall(kite: Long, local: Vector2, rope: Long): Long = (next++).also { balls.add(Ball(kite, local, rope)) }

    fun removeBody(h: Long) {
        bodies.remove(h)
        joints.values.removeAll { it.a == h || it.b == h }
        balls.removeAll { it.kite == h || it.rope == h }
    }

    fun applyTorque(h: Long, torque: Float) {
        bodies[h]?.let { it.spin += torque / INERTIA }
    }

    /** The wind: its speed (metres per second) and the height it blows at. */
    fun setWind(speed: Float, height: Float, z: Float) {
        wind = speed
    }

    /** Pins the body at the point. */
    fun setBodyPosition(h: Long, x: Float, y: Float) {
        val b = bodies[h] ?: return
        b.x = x
        b.y = y
        b.pinned = true
    }

    fun setJointLengthFactor(h: Long, factor: Float) {
        joints[h]?.factor = factor
        if ((factor == 0f || factor == 1f) && factor != tracedFactor) Trace.log("physics", "rope joints at length factor $factor")
        tracedFactor = factor
    }

    private fun tip(kite: Body, local: Vector2): Vector2 {
        val c = cos(kite.angle)
        val s = sin(kite.angle)
        return Vector2(kite.x + local.x * c - local.y * s, kite.y + local.x * s + local.y * c)
    }

    private fun chainPinned(b: Body): Boolean = bodies.values.any { it.owner == b.owner && it.index == 0 && it.pinned }

    fun step(dt: Float) {
        for (k in bodies.values.filter { it.owner.content is Convex }) {
            k.angle += k.spin * dt
            k.spin *= 0.9f
            k.x += wind * WIND_DRIFT * dt
            k.y -= wind * LIFT * dt
        }
        for (ball in balls) {
            val kite = bodies[ball.kite] ?: continue
            val rope = bodies[ball.rope] ?: continue
            val t = tip(kite, ball.local)
            rope.x = t.x
            rope.y = t.y
        }
        for (b in bodies.values) if (b.index > 0 && b.owner.content !is Convex && !chainPinned(b)) b.y += SAG * dt
        for (j in joints.values) {
            val a = bodies[j.a] ?: continue
            val b = bodies[j.b] ?: continue
            val d = Vector2(b.x - a.x, b.y - a.y)
            val max = j.rest * j.factor
            if (d.length() > max) {
                val k = if (d.length() == 0f) 0f else max / d.length()
                b.x = a.x + d.x * k
                b.y = a.y + d.y * k
            }
        }
        for (ball in balls) {
            val kite = bodies[ball.kite] ?: continue
            val rope = bodies[ball.rope] ?: continue
            if (!chainPinned(rope)) continue
            val t = tip(kite, ball.local)
            kite.x += rope.x - t.x
            kite.y += rope.y - t.y
        }
        bodies.values.forEach { it.owner.pose(it.index, it.x, it.y, it.angle) }
    }

    private companion object {
        const val INERTIA = 100f
        const val WIND_DRIFT = 8f
        const val LIFT = 20f
        const val SAG = 60f
    }
}
