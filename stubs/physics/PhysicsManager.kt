package physics

import app.core.Trace
import app.math.Vector2
import rs.lib.mp.pixi.Convex
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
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
 * wind, faster when dragged against it; a rope whose first body is pinned holds the kite at its end; a free rope hangs from
 * the kite.
 */
class World {
    private class Body(val owner: LandscapeActor, val index: Int, var x: Float, var y: Float, var angle: Float) {
        var spin = 0f
        var pinned = false
        var lastX = x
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
    private var flown = 0f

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

    /** A free rope's body held at the kite: the rope hangs from it and does not pull the kite. */
    private fun held(b: Body): Boolean = balls.any { bodies[it.rope] === b } && !chainPinned(b)

    fun step(dt: Float) {
        for (k in bodies.values.filter { it.owner.content is Convex }) {
            k.angle += k.spin * dt
            k.spin *= 0.9f
            // The wind lifts the kite; the air it meets dragged against the wind lifts it faster.
            val air = wind * WIND_DRIFT - if (dt > 0f) (k.x - k.lastX) / dt else 0f
            k.lastX = k.x
            k.x += wind * WIND_DRIFT * dt
            k.y -= max(wind * WIND_DRIFT, abs(air)) * LIFT / WIND_DRIFT * dt
        }
        for (b in bodies.values) if (b.index > 0 && b.owner.content !is Convex && !chainPinned(b)) b.y += SAG * dt
        // Each pass brings the rope ends to the kite's tip, then keeps every joint within its length:
        // back along the chains by moving the earlier end, then along them by moving the later end;
        // a pinned end (the hand) and a held end stay, and the kite follows its rope.
        val chain = joints.values.toList()
        repeat(PASSES) { pass ->
            val along = pass % 2 == 1
            for (ball in balls) {
                val kite = bodies[ball.kite] ?: continue
                val rope = bodies[ball.rope] ?: continue
                val t = tip(kite, ball.local)
                rope.x = t.x
                rope.y = t.y
            }
            for (j in if (along) chain else chain.asReversed()) {
                val a = bodies[j.a] ?: continue
                val b = bodies[j.b] ?: continue
                val d = Vector2(b.x - a.x, b.y - a.y)
                val over = d.length() - j.rest * j.factor
                if (over <= 0f) continue
                val moveB = if (along) !(b.pinned || held(b)) else a.pinned || held(a)
                val m = if (moveB) b else a
                if (m.pinned || held(m)) continue
                val k = (if (moveB) -over else over) / d.length()
                m.x += d.x * k
                m.y += d.y * k
            }
            for (ball in balls) {
                val kite = bodies[ball.kite] ?: continue
                val rope = bodies[ball.rope] ?: continue
                if (!chainPinned(rope)) continue
                val t = tip(kite, ball.local)
                kite.x += rope.x - t.x
                kite.y += rope.y - t.y
            }
        }
        bodies.values.forEach { it.owner.pose(it.index, it.x, it.y, it.angle) }
        traceFlight(dt)
    }

    /** About once a second while a kite flies on a held rope: its tip's height above the hand and the rope's length. */
    private fun traceFlight(dt: Float) {
        val ball = balls.firstOrNull { b -> bodies[b.rope]?.let { chainPinned(it) } == true } ?: return
        flown += dt
        if (flown < 1f) return
        flown -= 1f
        val rope = bodies.values.filter { it.owner == bodies.getValue(ball.rope).owner }.sortedBy { it.index }
        val length = rope.zipWithNext { a, b -> Vector2(b.x - a.x, b.y - a.y).length() }.sum()
        val height = rope.first().y - rope.last().y
        Trace.log("physics", String.format(java.util.Locale.ROOT, "kite %.1f above the hand, rope %.1f long", height, length))
    }

    private companion object {
        const val INERTIA = 100f
        const val WIND_DRIFT = 8f
        const val LIFT = 20f
        const val SAG = 60f
        const val PASSES = 10
    }
}
