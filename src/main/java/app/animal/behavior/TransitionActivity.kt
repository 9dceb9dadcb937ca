/*
 * Moves an animal to the terrain level above or below, through that terrain's passage. onStart
 * queues the passage's motion animation toward the exit point in the adjacent terrain's container.
 * It registers moveToTerrain to run when the activity finishes, then calls finish. Other
 * activities are rejected while it runs.
 */
package app.animal.behavior

import app.actions.AnimMotion
import app.core.Direction
import app.farm.ActivityPolicy
import app.farm.ActorSpawnEvent
import app.log.Log
import app.terrain.Terrain

class TransitionActivity(
    private val animal: Animal,
    private val direction: Int,
) : ActorSpawnEvent(
    "transition",
    animal,
) {
    override fun getOtherActivityPolicy(activityId: String): ActivityPolicy =
        ActivityPolicy.REJECT

    override fun onStart() {
        when (direction) {
            // up
            Direction.UP -> {
                val type = animal.terrain().type()
                // Going up from the backyard is refused, after the animal is logged.
                if (type.index() == Terrain.TerrainType.BACKYARD.index()) {
                    Log.putValue("animal", animal.toString())
                    Log.putValue("animal.name", animal.getName())
                    throw IllegalStateException("up from backyard")
                }
                val an = animal.terrain().upperTerrain()
                // checkNotNull throws IllegalStateException when this terrain has no passage in
                // that direction.
                val passage = checkNotNull(animal.terrain().upperPassage())
                addAction(AnimMotion(passage.skeleton(), "motion", an.container(), passage.exitPoint()))
                whenFinished { animal.moveToTerrain(an.type()) }
            }

            Direction.DOWN -> {
                val an = animal.terrain().lowerTerrain()
                val passage = checkNotNull(animal.terrain().lowerPassage())
                addAction(AnimMotion(passage.skeleton(), "motion", an.container(), passage.exitPoint()))
                whenFinished { animal.moveToTerrain(an.type()) }
            }

            else -> error("Unexpected direction=$direction")
        }
        finish()
    }
}
