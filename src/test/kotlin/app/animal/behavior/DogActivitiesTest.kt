/*
 * Runs dog scripts through Main and checks the dog's end place and terrain, and the moveTo legs
 * traced on the way.
 */
package app.animal.behavior

import app.core.Trace
import app.farm.Main
import app.terrain.Terrain.TerrainType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

class DogActivitiesTest {
    /**
     * Captures x and z from a traced "dog: moveTo(x, z)" line.
     */
    private val move = Regex("dog: moveTo\\(([-0-9.]+), ([-0-9.]+)\\)")

    private fun moves() = Trace.lines.mapNotNull { move.find(it) }.map { it.groupValues[1].toFloat() to it.groupValues[2].toFloat() }

    @Test
    fun `chill walks legs of at least 50 toward the target on the start-to-target line, short of it, and ends there`() {
        // The targets lie on both sides of the start x 400, so toX - 400 changes sign.
        for (toX in listOf(2400f, -2000f)) {
            val run = Main.run(listOf("dog_chill", "--to", "$toX", "300", "--seed", "3"))
            assertTrue(run.script.isFinished())
            assertEquals(toX, run.model.dog.worldX)
            assertEquals(300f, run.model.dog.worldZ)
            var x = 400f
            // Skips the last leg, which lands on the target; for toX 2400, a leg at x 1400 needs z
            // 220 + 1000 * 80 / 2000 = 260.
            for ((legX, legZ) in moves().dropLast(1)) {
                assertEquals(220f + (legX - 400f) * 80f / (toX - 400f), legZ, 0.2f)
                // Each leg covers at least 50 in x and gets nearer the target.
                assertTrue(abs(legX - x) >= 50f && abs(toX - legX) < abs(toX - x), "leg to $legX from $x")
                x = legX
            }
        }
    }

    @Test
    fun `chill on a flat line keeps z`() {
        Main.run(listOf("dog_chill", "--to", "2000", "220"))
        // The target z matches the start z of 220, so each leg keeps it.
        assertTrue(moves().all { it.second == 220f })
    }

    @Test
    fun `go target walks there and pauses, or with flag 1 is placed at once`() {
        val walked = Main.run(listOf("dog_go_target", "--to", "900", "260"))
        assertEquals(900f to 260f, walked.model.dog.worldX to walked.model.dog.worldZ)
        assertTrue(Trace.lines.indexOfFirst { "clip 0 walk" in it } < Trace.lines.indexOfFirst { "pause(0)" in it })
        // With flag 1, one frame must finish the script, and no moveTo leg may be traced.
        val placed = Main.start(listOf("dog_go_target", "--to", "900", "260", "--flag", "1"))
        placed.village.tick(Main.FRAME_MS)
        assertTrue(placed.script.isFinished())
        assertEquals(900f to 260f, placed.model.dog.worldX to placed.model.dog.worldZ)
        assertTrue(moves().isEmpty())
    }

    @Test
    fun `a transition joins the new terrain only after the passage motion, and up from the backyard throws`() {
        // Variant 3 goes up to the backyard and 4 down to the road; 10 frames in, the dog is still
        // on the tree.
        for ((variant, type) in listOf(3 to TerrainType.BACKYARD, 4 to TerrainType.ROAD)) {
            val run = Main.start(listOf("dog_transition", "--variant", "$variant"))
            repeat(10) { run.village.tick(Main.FRAME_MS) }
            assertEquals(TerrainType.TREE, run.model.dog.terrain().type())
            Main.runClock(run)
            assertEquals(type, run.model.dog.terrain().type())
        }
        val dog = Main.run(listOf("dog_transition", "--variant", "3")).model.dog
        // That run leaves the dog on the backyard, so another up transition is refused.
        val refused = assertThrows(IllegalStateException::class.java) { dog.startScript(TransitionActivity(dog, 3)) }
        assertEquals("up from backyard", refused.message)
    }
}
