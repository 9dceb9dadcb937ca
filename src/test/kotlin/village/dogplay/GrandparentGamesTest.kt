/*
 * Checks grandpa and grandma's patty-cake and snowball games, both for their trace order and clip
 * lists and for the places their tasks compute. Several tests repeat a randomized scene until each
 * outcome or routine has been seen. They compare positions against Direction signs and the path
 * walker's anchors. The last test builds SnowballScenario and PattyCakeBehavior directly,
 * randomizes them and checks each task's instantPlacement against the spot, mode, ground and
 * facing drawn.
 */
package village.dogplay

import app.TraceLines.count
import app.TraceLines.has
import app.TraceLines.inOrder
import app.core.Direction
import app.core.Trace
import app.farm.ActorSpawnEvent
import app.farm.Main
import app.terrain.Terrain.TerrainType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GrandparentGamesTest {
    /**
     * Turns each "who: play(play_snowballs/X)" line into X by dropping the closing parenthesis;
     * for example "grandpa: play(play_snowballs/throw)" gives "throw".
     */
    private fun clips(who: String) = Trace.lines.filter { "$who: play(play_snowballs/" in it }.map { it.substringAfter("play_snowballs/").dropLast(1) }

    @Test
    fun `patty-cake - one default round each, the confused clip at double speed, then reset, celebration and home`() {
        val run = Main.run(listOf("patty_cake"))
        inOrder("grandpa: start go", "grandma: start go", "pair: PattyCakeBehavior: grandpa and grandma", "grandpa: clip 0 patty_cake/start",
            "grandpa: clip 0 patty_cake/default at speed 1.5", "grandma: clip 0 patty_cake/default at speed 3.0",
            "grandpa: clip 0 patty_cake/confused", "grandpa: reset", "PattyCakeBehavior finished", "grandpa: end go", "grandpa: start go")
        // Two default clips in all, one each; the two confused clips both end at speed 3.0, and
        // eight claps are heard.
        assertEquals(2, count("patty_cake/default at speed"))
        assertEquals(2, Trace.lines.count { "patty_cake/confused" in it && it.endsWith("at speed 3.0") })
        assertEquals(8, count("sound: clap"))
        // The laughter outcome ends in grandma's happy dance and no celebration; otherwise grandpa
        // consoles her and celebrates, with no dance.
        if (has("patty_cake/laughter")) assertTrue(has("grandma: play(dance/happy/start)") && !has("celebrate/"))
        else assertTrue(has("grandpa: clip 0 patty_cake/consolation2") && has("grandpa: play(celebrate/") && !has("dance/happy"))
        // Boxed Float equality treats NaN as equal to NaN, so this list comparison holds when both
        // pseudo-Z values were reset to NaN.
        assertEquals(listOf(Float.NaN, Float.NaN), listOf(run.model.grandpa().pseudoZ, run.model.getGrandma().pseudoZ))
        assertTrue(has("grandpa: stands at (300.0, 260.0)") && has("grandma: stands at (320.0, 255.0)"))
    }

    @Test
    fun `patty-cake - grandpa steps up to grandma the way he faces before the consolation, and her dances come before her follow home`() {
        var variants = 0
        repeat(12) {
            val run = Main.start(listOf("patty_cake"))
            val grandpa = run.model.grandpa()
            while (!has("grandpa: clip 0 patty_cake/confused")) run.village.tick(Main.FRAME_MS)
            val from = Trace.lines.size
            // Watches only the lines added since the confused clip, so the moveTo read is the step
            // before the consolation.
            while (Trace.lines.drop(from).none { "grandpa: moveTo(" in it }) run.village.tick(Main.FRAME_MS)
            val x = Trace.lines.drop(from).first { "grandpa: moveTo(" in it }.substringAfter("moveTo(").substringBefore(",").toFloat()
            // He stops 40 short of grandma on the side he faces: facing with sign +1 and grandma
            // at 500 gives x 460.
            assertEquals(40f * Direction.xSign(grandpa.direction), run.model.getGrandma().worldX - x)
            Main.runClock(run)
            inOrder("grandpa: clip 0 patty_cake/confused", "grandpa: moveTo(", "grandpa: clip 0 patty_cake/consolation")
            if (has("patty_cake/laughter")) variants++.also { inOrder("grandma: play(dance/happy/end)", "grandma: start follow", "grandma: return home") }
        }
        assertTrue(variants > 0)
    }

    @Test
    fun `snowballs - grandma opens, grandpa backs in and invites, the lines alternate through either routine, then both go home and stay in`() {
        val routines = mutableSetOf<Boolean>()
        // Up to 20 runs, stopping early once both routines have been seen.
        repeat(20) {
            if (routines.size == 2) return@repeat
            val run = Main.start(listOf("snowball"))
            val (him, her) = run.model.grandpa() to run.model.getGrandma()
            while (!has("grandpa: play(play_snowballs/throw)")) run.village.tick(Main.FRAME_MS)
            val toHer = Math.signum(her.worldX - him.worldX).toInt()
            // At grandpa's first throw he faces toward grandma and she faces back toward him.
            assertEquals(listOf(toHer, -toHer), listOf(Direction.xSign(him.direction), Direction.xSign(her.direction)))
            Main.runClock(run)
            inOrder("pair: SnowballScenario: grandpa and grandma", "grandma: play(play_snowballs/throw)", "grandma: play(play_snowballs/tease2)",
                "grandpa: turn", "grandpa: play(play_snowballs/invite)", "grandpa: face", "grandpa: play(play_snowballs/throw)")
            // The nevermind reaction marks the first routine; its absence marks the second.
            val first = has("grandpa: clip 0 reaction/nevermind")
            routines += first
            // Both routines share the opening clips, then diverge; the lists must match exactly,
            // in order.
            val grandpa = listOf("invite", "throw", "defeat", "miss2", "miss", "tease") +
                if (first) listOf("tease2", "miss_fatality", "throw", "miss2", "final") else listOf("throw", "tease", "throw2", "final2")
            val grandma = listOf("throw", "tease2", "throw", "miss", "throw", "throw", "defeat") +
                if (first) listOf("throw", "sad", "throw", "throw", "final") else listOf("throw", "miss_fatality", "tease2", "final2")
            assertEquals(grandpa, clips("grandpa"))
            assertEquals(grandma, clips("grandma"))
            inOrder("grandma: gait run", "grandpa: gait run", "grandpa: reset", "grandpa: end go")
            assertTrue(has("SnowballScenario finished"))
            // Both snowball props are taken off once each, and both actors end hidden at their
            // home points.
            assertEquals(2, count("prop snowball off"))
            assertEquals(listOf(run.model.point("home"), run.model.point("grandma_home")), listOf(him.worldPositionXZ, her.worldPositionXZ))
            assertEquals(listOf(false, false), listOf(him.isVisible, her.isVisible))
            // No actor is shown again after the scenario finishes.
            assertTrue(Trace.lines.dropWhile { "SnowballScenario finished" !in it }.none { it.endsWith(": shown") })
        }
        assertEquals(2, routines.size)
    }

    @Test
    fun `snowballs with flag 1 - grandpa is placed at once and grandma only waits before the lines`() {
        Main.run(listOf("snowball", "--flag", "1"))
        // With flag 1, grandma only waits 100 ms before the first throw, and grandpa opens with
        // throw and defeat without any moveTo.
        inOrder("grandma: wait 100 ms", "grandpa: face", "grandma: play(play_snowballs/throw)")
        assertEquals(listOf("throw", "defeat"), clips("grandpa").take(2))
        assertTrue(Trace.lines.takeWhile { "grandpa: play(play_snowballs/" !in it }.none { "grandpa: moveTo" in it })
    }

    @Test
    fun `the tasks' places - snowball entries by terrain and mode, patty-cake beside grandpa on the ground's row`() {
        val run = Main.start(listOf("dog_chill", "--seconds", "1"))
        val grandpa = run.model.grandpa()
        // A bare spawn event used only as the argument to instantPlacement.
        val on = object : ActorSpawnEvent("t", grandpa) {}
        repeat(20) {
            val snow = SnowballScenario(grandpa, run.model.getGrandma()).apply { randomize() }
            val road = snow.getSpot().type() == TerrainType.ROAD
            val his = snow.GrandpaSnowball()
            val hers = snow.GrandmaSnowball()
            // Spot indices by terrain and mode: on ROAD, mode 2 gives him 23 and her 1, other
            // modes 1 and 23; elsewhere, mode 2 gives 8 and 49, other modes 49 and 8.
            assertEquals(if (road) (if (snow.mode == 2) 23 else 1) else (if (snow.mode == 2) 8 else 49), his.getSpotIndex())
            assertEquals(if (road) (if (snow.mode == 2) 1 else 23) else (if (snow.mode == 2) 49 else 8), hers.getSpotIndex())
            val at = his.instantPlacement(on).first
            // His entry lies 350 off his spot's anchor, in the direction of the mode's sign, one
            // unit deeper than the spot.
            assertEquals(run.model.pathWalker.get(his.getSpotIndex()).anchor.x + Direction.sign(snow.mode) * 350f, at.x)
            assertEquals(snow.getSpot().depth() + 1f, at.y)

            val cake = PattyCakeBehavior(grandpa, run.model.getGrandma()).apply { randomize() }
            val ground = cake.groundSpec
            val (mine, facing) = cake.GrandpaPattyCakeTask().instantPlacement(on)
            val (theirs, theirFacing) = cake.GrandmaPattyCakeTask().instantPlacement(on)
            assertEquals(grandpa.worldX, mine.x)
            // Grandpa stays at his x; his row is the ground depth, plus 51 on TREE ground.
            assertEquals(ground.depth() + if (ground.type() == TerrainType.TREE) 51f else 0f, mine.y)
            // Grandma stands 83 from grandpa along the current facing and faces the opposite way.
            assertEquals(grandpa.worldX + Direction.sign(cake.currentFacing) * 83f, theirs.x)
            assertEquals(Direction.flip(facing), theirFacing)
        }
    }
}
