/*
 * Runs grandpa's bench scenes through Main and checks them by the trace: inOrder for the order of
 * steps, count for how often a line appears, and time for the second a step happened. Some runs
 * inject events such as rain or a dog's bark. Others step the village frame by frame to look at
 * state in the middle of a scene.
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
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BenchScenesTest {
    @Test
    fun `chicken feeding walks to the seat, spawns chickens once per feed clip and leaves after 120 s`() {
        val run = Main.run(listOf("grandpa_bench_chicken_feed", "--seed", "1"))
        // The scene must go out, sit and feed, then get up and walk back home, in this order.
        inOrder("home out", "walk to spot 34 (-20.0, 65.0)", "at (880.0, 300.0)", "sit", "action(bench/bench_idle_feed_chicken)",
            "chickens: spawned", "getup", "walk to spot 2", "clip 0 rotation/0", "clip 0 walk_normal loop queued", "idle", "home in", "exit", "end grandpa_bench_chicken_feed")
        // There is one chicken spawn line for each feed clip line.
        assertEquals(count("action(bench/bench_idle_feed_chicken)"), count("chickens: spawned"))
        assertTrue(time("getup") > 120.0)
        assertTrue(run.script.isFinished())
    }

    @Test
    fun `rain makes grandpa get up and run home`() {
        Main.run(listOf("grandpa_bench_chicken_feed", "--event", "rain@20"))
        inOrder("events: rain", "gait run", "getup", "walk to spot 2", "clip 0 run loop", "exit")
        // Rain cuts the scene short, so the exit comes before second 40.
        assertTrue(time("exit") < 40.0)
    }

    @Test
    fun `coffee cup is on while walking and getting up, off during the idles, and its standing event ends with the scene`() {
        val run = Main.start(listOf("grandpa_coffee", "--seed", "2"))
        val bus = run.village.eventBus
        // Steps frame by frame to the first coffee idle, to check the standing event and the zero
        // mix on track 0 while the scene is under way.
        while (!has("action(coffee/idle")) run.village.tick(Main.FRAME_MS)
        assertTrue(bus.hasState("grandpa_coffee"))
        assertEquals(0f, run.model.grandpa().spineObject.state.getCurrent(0).mixDuration)
        Main.runClock(run)
        inOrder("prop cup_of_coffee on", "walk to spot 34", "sit", "action(coffee/idle_sniff)", "prop cup_of_coffee off",
            "getup", "prop cup_of_coffee on", "walk to spot 2", "exit")
        assertTrue(time("getup") > 180.0)
        assertFalse(bus.hasState("grandpa_coffee"))
    }

    @Test
    fun `coffee with flag 1 starts at the seat, and rain drops the queued idles`() {
        Main.run(listOf("grandpa_coffee", "--flag", "1", "--event", "rain@10"))
        assertFalse(has("home out"))
        val rain = inOrder("placed at (880.0, 300.0)", "sit", "events: rain")
        // inOrder returns the index of the rain line; no coffee idle may be traced from there on.
        assertTrue(Trace.lines.drop(rain).none { "action(coffee/" in it })
        inOrder("events: rain", "gait run", "getup", "exit")
    }

    @Test
    fun `the bench - balalaika leaves after 30 s, reading posts book_fall once per fear, a bad variant is refused`() {
        Main.run(listOf("grandpa_bench", "--variant", "2"))
        // Variant 2 is the balalaika; its finish between seconds 30 and 40 shows the 30 s stay.
        val finish = time("action(balalayika/balalayka_finish)")
        assertTrue(finish > 30.0 && finish < 40.0, "finish at $finish")
        inOrder("music_play", "sound: balalaika.ogg loop", "balalaika.ogg stopped", "getup", "exit")
        Main.run(listOf("grandpa_bench", "--variant", "3", "--seed", "9"))
        assertTrue(count("bookFear") > 0)
        // Every book fear posts exactly one book_fall event.
        assertEquals(count("bookFear"), count("events: book_fall"))
        assertThrows(IllegalArgumentException::class.java) { Main.parse(listOf("grandpa_bench", "--variant", "4")) }
    }

    @Test
    fun `asleep on the bench, a dog's bark wakes him with the camera on the dog`() {
        Main.run(listOf("grandpa_bench", "--seed", "4", "--event", "dog_bark:dog@20", "--seconds", "40"))
        // inOrder searches after the previous match, so three separate idle_1 lines must follow
        // the wake-up.
        inOrder("action(bench/bench_sleep_start)", "events: dog_bark", "camera: follows dog for 8000 ms",
            "action(bench/bench_sleep_finish)", "action(bench/idle_1)", "action(bench/idle_1)", "action(bench/idle_1)")
    }
}
