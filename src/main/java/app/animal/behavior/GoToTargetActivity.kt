/*
 * Brings the actor to the entry point of an ActionSettings target, then hands control to the
 * target's own behavior. onStart checks that the actor is spawned and on the target's terrain. It
 * then either places the actor at once or queues a stand pose, a walk animation, a move to the
 * entry point and a pause. Each onUpdate calls chooseDirection, which picks a random exit allowed
 * from the current facing and runs the target's script if there is one. It then turns or changes
 * terrain toward that exit and finishes.
 */
package app.animal.behavior

import app.actions.AnimPause
import app.actions.AnimWalk
import app.actions.MoveToAction
import app.actions.Turn
import app.core.DevSettings
import app.core.Direction
import app.engine.EngineEvent
import app.farm.ActionSettings
import app.farm.ActivityPolicy
import app.farm.ActorBehavior
import app.farm.ActorSprite
import app.math.Vector2
import app.log.Log
import app.spine.SpineActor
import app.terrain.Terrain
import app.util.RandomPicker

class GoToTargetActivity(
    actor: SpineActor,
    private val target: ActionSettings,
) : ActorActivity("goTarget", actor) {
    // bit 0 of the flags: place the actor at once instead of walking
    private fun isFlagSet(): Boolean =
        (flags() and 1u) != 0u

    override fun getOtherActivityPolicy(activityId: String): ActivityPolicy =
        ActivityPolicy.PASS

    private fun createSprite(activity: GoToTargetActivity): ActorSprite = ActorSprite(activity.renderer())

    private var addToParent: Boolean = DevSettings.exprGoToTargetActivityAddToParnet

    /**
     * The sprite is built on first use and is attached only when addToParent is set.
     */
    private val spriteLazy = lazy { createSprite(this) }

    private val sprite: ActorSprite get() = spriteLazy.value

    override fun onStop() {
        // Detaches the sprite from its parent when it has one.
        sprite.parent?.removeChild(sprite)
    }


    /**
     * Vertical moves of an Animal run a TransitionActivity as a sub-script. Any other direction,
     * or a non-Animal actor, only adds a Turn when the facing differs.
     */
    private fun goToDirection(i: Int) {
        val animalActor = spineActor() as? Animal
        if (animalActor != null && Direction.isVertical(i)) {
            // 3 is up
            if (i == Direction.UP) {
                // Going up from the backyard is refused, after the animal name and target are
                // logged.
                val type = animalActor.terrain().type()
                if (type.index() == Terrain.TerrainType.BACKYARD.index()) {
                    Log.putValue("animal.name", animalActor.getName())
                    Log.putValue("target", target.toString())
                    throw IllegalStateException("up from backyard")
                }
            }
            runSubScript(TransitionActivity(animalActor, i))
            return
        } else if (i != currentDirection()) addAction(Turn(i))
    }

    private fun chooseDirection() {
        val behavior = target as? ActorBehavior
        // A target that is not a behavior has nothing more to run, so the activity finishes here.
        if (behavior == null) {
            finish()
            return
        }

        // Only exits whose allows() accepts the current facing are candidates; when none is
        // picked, nextDirection is null.
        val outDirections = target.outDirections().filter { it.allows(currentDirection()) }.toTypedArray()
        val nextOption = RandomPicker.pickOrNull(outDirections)
        val nextDirection = nextOption?.direction()
        if (nextDirection == Direction.UP &&
            animal.terrain().type().index() == Terrain.TerrainType.BACKYARD.index()
        ) {
            Log.putValue("animal.name", animal.getName())
            Log.putValue("target.level", target.terrainType().label())
            Log.putValue("target", target.toString())
            Log.putValue("direction", Direction.nameOf(currentDirection()))
            Log.putValue(
                "outDirections",
                behavior.outDirections().fold("") { acc, it -> "$acc, $it" })
            throw IllegalStateException("up from backyard")
        }

        if (!behavior.hasScript()) {
            // Without a script, the direction step runs at once; when there is no direction, it
            // returns without calling finish.
            if (nextDirection != null) {
                goToDirection(nextDirection)
                finish()
            }
            return
        }

        if (target.terrainType() != Terrain.TerrainType.UNDEF) {
            val animalActor = spineActor() as? Animal
            if (animalActor != null && target.terrainType() != animalActor.terrain().type()) {
                error(
                    "target.levelId=${target.terrainType()} mismatch to s.level.id=${animalActor.terrain().type()}," +
                            " target=${target::class}"
                )
            }
        }
        val nextScript: EngineEvent = behavior.createScript(animal)
        // The turn or transition waits until the target's script has finished.
        nextScript.setOnFinish {
            if (nextDirection != null) goToDirection(nextDirection)
            finish()
        }
        runSubScript(nextScript)
    }

    override fun onStart() {
        // require throws IllegalArgumentException, carrying the actor's state, when the actor is
        // not spawned.
        require(spineActor().isSpawned()) {
            "Actor ${spineActor().getName()} is not spawned, " +
                    "isDisposed=${spineActor().isDisposed()}, this.isRunning=$isRunning, isCancelled=$isCancelled"
        }
        if (target.terrainType() != Terrain.TerrainType.UNDEF) {
            val animalActor = spineActor() as? Animal
            if (animalActor != null && target.terrainType() != animalActor.terrain().type()) {
                error(
                    "target.levelId=${target.terrainType()} mismatch to animal.level.id=${animalActor.terrain().type()}," +
                            " target=${target::class}"
                )
            }
        }
        // With flag bit 0 set, the target supplies position and facing directly and no walk is
        // queued.
        if (isFlagSet()) {
            val (position, direction) = target.instantPlacement(this)
            spineActor().setWorldPositionXZ(position)
            spineActor().setDirection(direction)
            chooseDirection()
            return
        }
        body().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)

        val (x, direction) = target.entryXAndDirection(this)
        val z = target.entryZ(this)

        addAction((spineActor() as Animal).createPoseAction(DogPose.STAND))
        addAction(AnimWalk("walk"))
        // The move uses the target's acceleration, deceleration and top speed, and takes the
        // direction that came with the entry point.
        addAction(MoveToAction(Vector2(x, z)).apply {
            setAcceleration(target.acceleration())
            setDeceleration(target.deceleration())
            setMaxSpeed(target.maxSpeed())
            setDirection(direction)
        })
        addAction(AnimPause(0))

        if (addToParent) {
            actor.requireParent().addChild(sprite)
            // The sprite sits one unit further along z than the entry point.
            sprite.setWorldPositionXZ(Vector2(x, z + 1f))
        }
    }

    override fun onUpdate() {
        chooseDirection()
    }
}
