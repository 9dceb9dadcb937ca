/*
 * Runs the digging, mowing, mushroom, woodcutter and looped scenes through Main and checks their
 * trace order, measured distances, chop counts and timings. Several checks parse numbers out of
 * trace text, such as the x of a grandpa position line. One test drives the script's state
 * controller directly, setting track times on a looping clip to read the walk speed it reports.
 * Scheduled rain events show how each scene drops its remaining work and heads home.
 */
package app.digging

import app.TraceLines.count
import app.TraceLines.has
import app.TraceLines.inOrder
import app.TraceLines.time
import app.core.Trace
import app.farm.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkScenesTest {

    @Test
    fun `digging takes the shovel, digs lines measured from where each began, and leaves on rain`() {
        Main.run(listOf("grandpa_digging", "--seed", "1"))
        // Finds the first 75-unit dig, then the first position line after it and the last one
        // before it.
        val digs = Trace.lines.indexOfFirst { "digs(75)" in it }
        val ends = Trace.lines.drop(digs).filter { "grandpa: at (" in it }.take(1)
        val before = Trace.lines.take(digs).last { "grandpa: at (" in it }
        // Takes the first number between "(" and ","; for example "grandpa: at (400.0, 250.0)"
        // gives 400.0.
        fun x(l: String) = l.substringAfter("(").substringBefore(",").toFloat()
        // The x change across the dig is at least 75, so the line's length is measured from where
        // the dig began, not from an earlier point.
        assertTrue(kotlin.math.abs(x(ends[0]) - x(before)) >= 75f)
        // Each shovel-on needs a matching shovel-off, except that one last shovel-on may stay
        // unmatched.
        assertTrue(count("prop shovel on") <= count("prop shovel off") + 1)
        // With rain at 0 and a 5 s limit, the rain is logged before the scene starts and he walks
        // off without digging.
        Main.run(listOf("grandpa_digging", "--seed", "1", "--event", "rain@0", "--seconds", "5"))
        inOrder("events: rain", "start grandpa_digging", "home out", "reset pose", "walk to spot")
        Main.run(listOf("grandpa_digging", "--seed", "1", "--event", "rain@70"))
        // With rain at 70 he is mid-line: the dig finishes with dig_finish2, the spade is shown
        // again, and he walks home.
        inOrder("showSpade(true)", "prop shovel on", "home out", "reset pose", "showSpade(false)", "prop shovel off",
            "action(diging/dig_start2)", "beginLine", "digs(10)", "sound: dig.ogg", "events: rain", "action(diging/dig_finish2)",
            "showSpade(true)", "walk to spot", "idle", "home in", "exit")
    }

    @Test
    fun `a deep hole ends in the outcome drawn, the oil jet fading out`() {
        val run = Main.start(listOf("grandpa_digging", "--seed", "13"))
        // Ticks until a walk-to-spot line follows the first digDeep line, then ticks 4500 ms more
        // to sample the fade.
        while (Trace.lines.dropWhile { "digDeep" !in it }.none { "walk to spot" in it }) run.village.tick(Main.FRAME_MS)
        repeat(4500 / Main.FRAME_MS.toInt()) { run.village.tick(Main.FRAME_MS) }
        // With seed 13 the oil jet's diging_add spine is at half alpha by then, within 0.05.
        assertEquals(0.5f, run.village.actors().single { it.name == "diging_add" }.spineObject.alpha, 0.05f)
        Main.runClock(run)
        inOrder("beginLine", "digs(10)", "digDeep", "clip 0 diging/dig_hole", "diging_add: shown", "clip 0 diging/throw_out_oil",
            "clip 0 mini_scene/scratch_head queued", "walk to spot", "exit")
        // Seed 7 draws the other outcome, climbing out of the hole.
        Main.run(listOf("grandpa_digging", "--seed", "7"))
        inOrder("digDeep", "clip 0 diging/climb_out", "exit")
    }

    @Test
    fun `the dig and mow speed is 0 outside the window of each cycle and four tenths of the walk speed inside`() {
        for ((scene, clip) in listOf("grandpa_digging" to "diging/dig", "grandpa_mow" to "mow/mow")) {
            val run = Main.start(listOf(scene))
            val controller = (run.script as BaseScenario).getScriptState()
            // Plays the scene's work clip on track 0 as a loop, so the speed is read against a
            // known cycle position.
            val entry = checkNotNull(controller.play(0, clip, true))
            // A track time of 0.6 lies outside the moving window, so the speed is 0.
            entry.trackTime = 2f * 0.3f
            assertEquals(0f, controller.getSpeed())
            // A track time of 3.4 lies inside the window: 1.2 times 0.4 gives 0.48.
            entry.trackTime = 2f * 1.7f
            assertEquals(1.2f * 0.4f, controller.getSpeed(), 1e-4f)
            controller.play(0, "idle", true)
            // For a clip that is neither dig nor mow, the controller reports NaN rather than a
            // speed.
            assertTrue(controller.getSpeed().isNaN())
        }
    }

    @Test
    fun `mowing carries the mower in, mows lines of 150 and leaves after 180 s`() {
        Main.run(listOf("grandpa_mow", "--seed", "1"))
        inOrder("showMower", "prop mower on", "home out", "walk to spot 0", "turn left", "prop mower off",
            "play(mow/mow_start2)", "beginLine", "mows(", "play(mow/mow_finish2)", "prop mower on", "walk to spot 2", "exit")
        // The mowing only finishes after 180 s of scene time.
        assertTrue(time("play(mow/mow_finish2)") >= 180.0)
        // Seed 3 with a 60 s limit takes the forgot-something branch: he hides the props, goes
        // home and comes back out with the mower.
        val run = Main.start(listOf("grandpa_mow", "--seed", "3", "--seconds", "60"))
        while (!has("prop mower on")) run.village.tick(Main.FRAME_MS)
        // The mower child must be visible once the prop-on line is logged.
        assertTrue(run.model.grandpa().getChildByName("mower")!!.isVisible)
        inOrder("hide props", "play(mini_scene/forgot_something)", "home in", "clip 0 home_in", "showMower", "prop mower on")
    }

    @Test
    fun `mushrooms with the basket until rain, when he runs home at once`() {
        val run = Main.run(listOf("grandpa_mushrooms", "--seed", "1", "--event", "rain@50"))
        inOrder("prop basket on", "walk to spot 36", "events: rain", "gait run", "walk to spot 2", "exit", "prop basket off")
        // Rain at 50 sends him home before 70 s, and his spine time scale is back to 1 after the
        // run gait.
        assertTrue(time("exit") < 70.0)
        assertEquals(1f, run.model.grandpa().spineObject.timeScale)
    }

    @Test
    fun `the woodcutter chops level x 18 times, at least 8, and rain drops the chops left`() {
        // Matches choop_wood, choop_wood_fail and choop_wood_fail_2 only, because the closing
        // parenthesis must follow directly; the finish and idle clips are left out.
        val chop = Regex("play\\(woodcutter/choop_wood(_fail|_fail_2)?\\)")
        // Level times 18, with a floor of 8: 0.6 gives 10.8, truncated to 10, and 0.2 gives 3.6,
        // raised to 8.
        for ((level, chops) in listOf("0.6" to 10, "0.2" to 8)) {
            Main.run(listOf("grandpa_woodcutter", "--level", level))
            assertEquals(chops, Trace.lines.count { chop.containsMatchIn(it) })
        }
        // Checks the last run (level 0.2) for the wood collection and the walk home.
        inOrder("play(woodcutter/choop_wood_finish)", "collect", "firewood: shown", "prop firewood on", "walk to spot 2", "exit")
        Main.run(listOf("grandpa_woodcutter", "--level", "1", "--event", "rain@12"))
        val rain = Trace.lines.indexOfFirst { "events: rain" in it }
        // After rain at 12 no chop, sweat or wood-idle clip is played; he goes straight to
        // collecting.
        assertEquals(0, Trace.lines.drop(rain).count { chop.containsMatchIn(it) || "choop_sweat" in it || "choop_wood_idle" in it })
        inOrder("events: rain", "collect", "exit")
    }

    @Test
    fun `the looped scenes run until the time is up`() {
        Main.run(listOf("grandpa_walk_around_house", "--seconds", "60"))
        // The walk-around scene loops between spots 45 and 11 until the 60 s clock runs out.
        inOrder("placed at (900.0, 235.0)", "walk to spot 45", "play(walk/from_45_to_from_90, hold)", "wait 2000 ms",
            "walk to spot 11", "play(walk/45_to_90, hold)", "walk to spot 45", "clock: time up")
        val run = Main.run(listOf("grandpa_testbed", "--seconds", "20"))
        inOrder("home in at (420.0, 290.0)", "grandpa: hidden", "clock: time up")
        val firewood = run.village.actors().single { it.name == "firewood" }
        assertFalse(firewood.isVisible)
        // The testbed never logs its own end; only the clock stops it, with the firewood left
        // hidden.
        assertFalse(has("end grandpa_testbed"))
    }
}
