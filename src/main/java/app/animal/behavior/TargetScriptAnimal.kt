/*
 * Base for actor behaviors tied to one terrain level; the constructor stores that level, and
 * toString shows its label.
 */
package app.animal.behavior

import app.farm.ActorBehavior
import app.terrain.Terrain

abstract class TargetScriptAnimal(
    level: Terrain.TerrainType,
) : ActorBehavior() {
    init {
        setTerrainType(level)
    }

    override fun toString(): String =
        "TargetScriptAnimal(level=${terrainType().label()})"
}
