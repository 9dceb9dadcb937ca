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

    class Speed internal constructor(private val motion: Motion) {
        fun getValue(): Float = motion.speed()
    }

    fun getSpeed(): Speed = Speed(this)

    fun step(dt: Float) {
        actor.worldX += velocity.data[0] * dt * UNITS_PER_METER
        actor.worldZ += velocity.data[2] * dt * UNITS_PER_METER
    }

    companion object {
        const val UNITS_PER_METER = 40f
    }
}
