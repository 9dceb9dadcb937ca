/*
 * Defines the village dog as an Animal actor whose idle clips are sit, scratch and sniff.
 */
package app.dog

import app.animal.behavior.Animal
import app.farm.LandscapeContext

/** The village's dog. */
class DogActor(context: LandscapeContext) : Animal(context) {
    override fun idleAnims(): List<String> = listOf("idle/sit", "idle/scratch", "idle/sniff")
}
