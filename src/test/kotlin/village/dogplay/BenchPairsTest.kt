/*
 * Checks the paired bench and artist scenes between grandpa and grandma, where one script's
 * interaction request and the other's answer decide whether a shared pair runs. Tests follow each
 * side's trace lines, using part to keep one actor's prefixed lines. Some start a scene, tick
 * until a callback line and then read the pseudo-Z that raises grandpa above grandma, or cancel
 * the pair to see both scripts carry on alone. The trace is then read across the pair's end to
 * check what each script does next.
 */
package village.dogplay

import app.TraceLines.count
import app.TraceLines.has
import app.TraceLines.inOrder
import app.core.Trace
import app.digging.ArtistScene
import app.farm.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BenchPairsTest {
    /**
     * Keeps the lines prefixed "who: ", so grandpa's lines can be counted apart from grandma's.
     */
    private fun part(who: String) = Trace.lines.filter { it.contains("$who: ") }

    @Test
    fun `without grandma's answer the artist paints the summer tree, and start mode 2 keeps Mona Lisa's way`() {
        // With flag 4 grandma's answer never starts MonaLisaScene, and he paints the summer tree
        // instead.
        Main.run(listOf("grandpa_artist", "--variant", "1", "--flag", "4", "--seed", "3"))
        assertFalse(has("pair: MonaLisaScene"))
        inOrder("events: interaction_request", "home out", "walk to spot 46", "action(artist/start)", "action(artist/summer_tree/paint_6)",
            "action(artist/summer_tree/finish)", "walk to spot 2", "idle", "clip 0 artist/summer_tree/home_in loop", "exit")
        // With flag 6 no pair forms and nothing is painted, but he still walks the Mona Lisa route
        // home, via spot 7 at (-100, -20).
        Main.run(listOf("grandpa_artist", "--variant", "1", "--flag", "6", "--seed", "3"))
        assertFalse(has("pair: MonaLisaScene") || has("action(artist/"))
        inOrder("events: interaction_request", "walk to spot 9", "walk to spot 7 (-100.0, -20.0)", "walk to spot 2",
            "clip 0 artist/monalisa/home_in loop", "exit")
    }

    @Test
    fun `Mona Lisa - on grandma's 1 both play their parts, turn about, and he goes home by her route`() {
        val run = Main.run(listOf("grandpa_artist", "--variant", "1", "--seed", "1"))
        inOrder("interaction_response 1", "pair: MonaLisaScene: grandpa and grandma", "walk to spot 9", "walk to spot 7 (-100.0, -20.0)",
            "grandpa: action(artist/monalisa/start)", "grandma: play(monalisa/start)", "grandma: wait 3000 ms",
            "grandpa: action(artist/monalisa/idle_7)", "grandpa: action(artist/monalisa/finish)", "grandpa: walk to spot 9",
            "pair: MonaLisaScene finished", "grandpa: walk to spot 2", "clip 0 artist/monalisa/home_in loop", "grandpa: exit")
        // Grandpa paints six Mona Lisa strokes, and grandma reacts twice.
        assertEquals(6, part("grandpa").count { "action(artist/monalisa/paint_" in it })
        assertEquals(2, count("grandma: play(monalisa/reaction)"))
        assertTrue((run.script as ArtistScene).isFinished())
    }

    @Test
    fun `sleeping along, grandma plays 6 or 7 idles while grandpa stays raised above her, and both parts end`() {
        val run = Main.start(listOf("bench_sleep", "--variant", "0", "--seed", "4"))
        val grandpa = run.model.grandpa()
        // Ticks until grandpa's callback, then one frame more, before the pseudo-Z is read.
        while (!has("grandpa: callback")) run.village.tick(Main.FRAME_MS)
        run.village.tick(Main.FRAME_MS)
        // During the cycle grandpa is drawn one unit above grandma's worldZ; when it finishes the
        // pseudo-Z is NaN again.
        assertEquals(run.model.getGrandma().worldZ + 1f, grandpa.pseudoZ)
        while (!has("BenchSleepCycle finished")) run.village.tick(Main.FRAME_MS)
        assertTrue(grandpa.pseudoZ.isNaN())
        // Counts grandma's sleep idles before her part ends; with seed 4 there are six or seven.
        val idles = Trace.lines.takeWhile { "grandma's part" !in it }.count { "grandma: play(bench/sleep_idle)" in it }
        assertTrue(idles in 6..7, "$idles idles")
        inOrder("pair: BenchSleepCycle", "grandma: play(bench/sleep_start)", "grandpa: bench/bench_sleep", "grandma: play(bench/sleep_finish)",
            "grandpa: end of part", "grandma: end of part", "BenchSleepCycle finished")
        // His own queued sleep goes on after the cycle, and he leaves it through his finish clip.
        fun actionsAfter() = Trace.lines.dropWhile { "BenchSleepCycle finished" !in it }.filter { "grandpa: action(" in it }
        // Ticks until grandpa logs any action after the cycle, then requires it to be his sleep
        // finish.
        while (actionsAfter().isEmpty()) run.village.tick(Main.FRAME_MS)
        assertTrue("bench/bench_sleep_finish" in actionsAfter().first())
        // Only one BenchSleepCycle pair is formed.
        assertEquals(1, count("pair: BenchSleepCycle:"))
    }

    @Test
    fun `waking him, he plays his four sleep reactions and the finish while she plays her four sleep clips`() {
        Main.run(listOf("bench_sleep", "--variant", "1", "--seed", "4", "--seconds", "40"))
        inOrder("pair: BenchSleepEnd", "grandpa: action(bench/bench_sleep_reaction)", "grandpa: action(bench/bench_sleep_reaction2)",
            "grandpa: action(bench/bench_sleep_reaction3)", "grandpa: action(bench/bench_sleep_reaction4)",
            "grandpa: action(bench/bench_sleep_finish)", "grandpa: end of part", "BenchSleepEnd finished")
        // The finish clip is played once, after the four reactions.
        assertEquals(1, count("grandpa: action(bench/bench_sleep_finish)"))
        inOrder("pair: BenchSleepEnd", "grandma: play(bench/sleep_start)", "grandma: play(bench/sleep_idle)",
            "grandma: play(bench/sleep_reaction)", "grandma: play(bench/sleep_finish)", "grandma: end of part")
    }

    @Test
    fun `a cancelled pair is over, lets both scripts go on with their own actions and resets the pseudo-Z`() {
        val run = Main.start(listOf("bench_sleep", "--variant", "0", "--seed", "4"))
        while (!has("grandpa: callback")) run.village.tick(Main.FRAME_MS)
        val grandma = run.model.getGrandma().currentScript()!!
        val pair = checkNotNull(grandma.pair())
        // Cancelling makes the pair finished at once, detaches it from both scripts and resets
        // grandpa's pseudo-Z to NaN.
        pair.cancel()
        assertTrue(pair.isFinished())
        assertNull(grandma.pair())
        assertNull(run.script.pair())
        assertTrue(run.model.grandpa().pseudoZ.isNaN())
        // After 200 more frames both scripts must show their own clips following the cancel line.
        repeat(200) { run.village.tick(Main.FRAME_MS) }
        val after = Trace.lines.dropWhile { "cancelled" !in it }
        assertTrue(after.any { "grandpa: bench/bench_sleep" in it } && after.any { "grandma: play(bench/idle)" in it })
    }
}
