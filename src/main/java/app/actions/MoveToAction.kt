package app.actions

import app.core.Direction
import app.math.Vector2
import app.spine.Motion
import app.spine.SpineActor
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Moves the actor to the point frame by frame: it speeds up at its acceleration to its max speed
 * (metres per second), slows down at its deceleration to stop there (none: it stops at full speed),
 * and ends there. The walk clip comes from the script's getWalkAnim.
 */
open class MoveToAction(private var point: Vector2) : BaseAction() {
    private var acceleration = 2f
    private var deceleration = 2f
    private var maxSpeed = Float.NaN
    private var facing = 0
    private var ignoreDirection = false
    private var backward = false
    private var speed = 0f

    fun setAcceleration(a: Float) {
        acceleration = a
    }

    fun setDeceleration(d: Float) {
        deceleration = d
    }

    fun setMaxSpeed(s: Float) {
        maxSpeed = s
    }

    /** The facing during the walk; 0 faces the way it goes. */
    fun setDirection(d: Int) {
        facing = d
    }

    /** Keeps the actor's facing. */
    fun setIgnoreDirection(b: Boolean) {
        ignoreDirection = b
    }

    fun setKeepDirection(b: Boolean) = setIgnoreDirection(b)

    /** Walks with the back to the point. */
    fun setBackward(b: Boolean) {
        backward = b
    }

    /** Walks straight, through whatever stands in the way: every walk here does, as the village has no obstacles. */
    fun setIgnoreObstacles(b: Boolean) {}

    override fun getName(): String = "moveTo$point"

    /** At the point: false ends the walk, true goes on to the point set by moveTo. */
    protected open fun nextLeg(): Boolean = false

    /** Sets the point before the walk starts. */
    protected fun moveTo(p: Vector2) {
        point = p
    }

    /** Faces the way the walk goes, unless told otherwise. */
    private fun face() {
        if (ignoreDirection) return
        val toward = if (point.x >= actor.worldX) Direction.RIGHT else Direction.LEFT
        actor.direction = when {
            facing == Direction.RIGHT || facing == Direction.LEFT -> facing
            backward -> Direction.opposite(toward)
            else -> toward
        }
    }

    override fun start() {
        val a = actor
        a.isVisible = true
        val before = a.direction
        face()
        while (point.x == a.worldX && point.y == a.worldZ) {
            if (!nextLeg()) {
                finish()
                return
            }
            face()
        }
        val dx = point.x - a.worldX
        val dz = point.y - a.worldZ
        speed = if (a.motion.getInertiaMode() == SpineActor.InertiaMode.NO_INERTIA) topSpeed() else a.motion.speed()
        val angle = Math.toDegrees(atan2(abs(dz), abs(dx)).toDouble()).toFloat()
        val controller = script().getScriptState()
        val into = script().resolveWalkAnim(controller.current(0) ?: "", a.direction != before)
        if (into != null) controller.play(0, into, false)
        script().getWalkAnim(angle, dz < 0)?.let { controller.play(0, it, true, add = into != null) }
    }

    private fun topSpeed(): Float = if (maxSpeed.isNaN()) script().walkSpeed() else maxSpeed

    override fun update(dt: Float) {
        val a = actor
        val dx = point.x - a.worldX
        val dz = point.y - a.worldZ
        val left = sqrt(dx * dx + dz * dz) / Motion.UNITS_PER_METER
        val top = topSpeed()
        if (a.motion.getInertiaMode() == SpineActor.InertiaMode.NO_INERTIA) speed = top
        else {
            speed = min(top, speed + acceleration * dt)
            if (deceleration > 0f) speed = min(speed, sqrt(2f * deceleration * left)).coerceAtLeast(0.05f)
        }
        if (left <= speed * dt) {
            a.worldX = point.x
            a.worldZ = point.y
            if (nextLeg()) face()
            else {
                a.motion.stop()
                finish()
            }
            return
        }
        a.motion.drive(speed * dx / (left * Motion.UNITS_PER_METER), speed * dz / (left * Motion.UNITS_PER_METER))
    }
}
