/*
 * Walks the animal toward its target in shorter legs along the line from its start point, with
 * idle activities between legs, and ends with a walk to the exact target. onStart records the
 * start point. Each onUpdate reads phase to learn which walk just ended: after the final walk it
 * finishes, and after a leg it tries an idle activity or plans the next leg.
 */
package app.animal.behavior

import app.farm.ActionSettings
import app.farm.ActivityPolicy
import app.spine.SpineActor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign
import kotlin.random.Random

class ChillActivity(
    animal: Animal,
    private val target: ActionSettings,
) : ActorActivity("chill", animal) {
    override fun getOtherActivityPolicy(activityId: String): ActivityPolicy = ActivityPolicy.PASS

    private var speed: Float = 0.1f

    private var startX: Float = Float.NaN
    private var startZ: Float = Float.NaN

    private var targetFirst: Boolean = false

    private var enabled: Boolean = true

    override fun onStart() {
        body().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
        startX = actor.worldX
        startZ = actor.worldZ
        setPose(DogPose.STAND)
    }

    private enum class Phase { CHILL, TARGET }

    private var phase: Phase? = null

    private fun startChillWalk(distance: Float) {
        phase = Phase.CHILL
        // Each leg goes toward the target and keeps to the start-to-target line.
        val targetX = actor.worldX + sign(target.x() - actor.worldX) * distance
        // For a leg of 150 from x=0 toward a target at x=400, targetX is 150, and z comes from
        // interpolateZ.
        val cutTarget = ActionSettings(targetX, interpolateZ(targetX))
        cutTarget.setIntermediate(true)
        cutTarget.setContinuous(true)
        runSubScript(GoToTargetActivity(animal, cutTarget))
    }

    private fun startTargetWalk() {
        phase = Phase.TARGET
        runSubScript(GoToTargetActivity(animal, target))
    }

    // z on the line from the start point to the target at the given x
    private fun interpolateZ(targetX: Float): Float {
        // With start (0, 0) and target (400, 100), x=100 gives z = 0 + 100 * 100 / 400 = 25; when
        // the z values are equal, startZ is returned at once.
        if (startZ == target.z()) return startZ
        return startZ + (targetX - startX) * (target.z() - startZ) / (target.x() - startX)
    }


    override fun onUpdate() {
        when(phase) {
            Phase.TARGET -> {
                phase = null
                finish()
                return
            }
            Phase.CHILL -> {
                phase = null
                // Phase is already null here, so after the idle activity the next update plans a
                // new leg instead of finishing.
                val sm = animal.pickIdleActivity()
                if(sm != null) {
                    runSubScript(sm)
                    setPose(DogPose.STAND)
                    return
                }
            }
            null -> {}
        }
        if (targetFirst) {
            startTargetWalk()
        } else {
            val targetX = target.x()
            val x = actor.worldX
            val distance = abs(targetX - x)
            // Legs are used only when more than 250 remains. With speed 0.1, s is 2000 and the leg
            // length falls between 50 and 2000. A leg longer than what remains falls through to
            // the final walk.
            if (distance > 250f && speed != 0f) {
                val s = if (speed > 0.01f) 200f / speed else 1000f
                val distance = 50f + max(0f, s - 50f) * Random.nextFloat()
                if (distance < abs(targetX - x)) {
                    startChillWalk(distance)
                    return
                }
            }
            startTargetWalk()
        }
    }
}
