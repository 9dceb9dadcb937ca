package app.spine

import app.math.Vector2
import app.math.Vector3

/**
 * An actor's motion body. Velocity is in metres per second (x, y, z); each frame it moves the actor,
 * UNITS_PER_METER world units to the metre.
 */
class Motion(private val actor: SpineActor) {
    private var inertiaMode = SpineActor.InertiaMode.INERTIA
    private val velocity = Vector3(0f, 0f, 0f)

    private var turnEnabled = true

    /** Whether a turn on the spot plays the turn clip; without, the actor faces the new way at once. */
    fun isTurnEnabled(): Boolean = turnEnabled

    fun setTurnEnabled(b: Boolean) {
        turnEnabled = b
    }

    fun setEnabled(b: Boolean) = setTurnEnabled(b)

    /** The gait the next walks take: "walk" or "run". */
    var gait = "walk"

    var walkSpeed = 1.2f

    /** The actor's own pace: a factor on the walk speed. */
    var speedFactor = 1f
    var runSpeed = 3f

    /** The speed of the current gait, metres per second. */
    fun gaitSpeed(): Float = if (gait == "run") runSpeed else walkSpeed

    fun getInertiaMode(): SpineActor.InertiaMode = inertiaMode

    fun setInertiaMode(mode: SpineActor.InertiaMode) {
        inertiaMode = mode
    }

    /** The live velocity. */
    fun getVelocity(): Vector3 = velocity

    /** The horizontal speed in metres per second. */
    fun speed(): Float = Vector2(velocity.data[0], velocity.data[2]).length()

    fun stop() = velocity.set(0f, 0f, 0f)

    fun velocity(): Vector3 = velocity

    fun setVelocity(v: Vector3) = velocity.set(v.data[0], v.data[1], v.data[2])

    /** The acceleration of the body's own moves, metres per second squared. */
    fun getAcceleration(): Float = 2f

    fun getMaxSpeed(): Float = gaitSpeed()

    /** Brings the velocity (x, z) toward the target at the acceleration over dt seconds. */
    fun accelerateTo(target: Vector2, acceleration: Float, dt: Float) {
        val dx = target.x - velocity.data[0]
        val dz = target.y - velocity.data[2]
        val gap = Vector2(dx, dz).length()
        val step = acceleration * dt
        if (gap <= step || gap == 0f) drive(target.x, target.y)
        else drive(velocity.data[0] + dx * step / gap, velocity.data[2] + dz * step / gap)
    }

    fun move(target: Vector2, acceleration: Float, dt: Float) = accelerateTo(target, acceleration, dt)

    class Speed internal constructor(private val motion: Motion) {
        fun getValue(): Float = motion.speed()
    }

    fun getSpeed(): Speed = Speed(this)

    private var driven = false

    /** Sets the velocity (x, z) for this frame. */
    fun drive(vx: Float, vz: Float) {
        velocity.set(vx, velocity.data[1], vz)
        driven = true
    }

    /** Moves the actor; a body nothing drove this frame brakes to a stop. */
    fun step(dt: Float) {
        actor.worldX += velocity.data[0] * dt * UNITS_PER_METER
        actor.worldZ += velocity.data[2] * dt * UNITS_PER_METER
        if (!driven) {
            val v = speed()
            if (v <= BRAKE * dt) velocity.set(0f, velocity.data[1], 0f)
            else velocity.set(velocity.data[0] * (1 - BRAKE * dt / v), velocity.data[1], velocity.data[2] * (1 - BRAKE * dt / v))
        }
        driven = false
    }

    companion object {
        const val UNITS_PER_METER = 40f

        /** How fast an undriven body stops, metres per second squared. */
        const val BRAKE = 6f
    }
}
