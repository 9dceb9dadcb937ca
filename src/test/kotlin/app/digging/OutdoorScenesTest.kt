/*
 * Runs the apple tree, fishing, pig pursuit and pig sledding scenarios through Main, each with a
 * fixed seed, season, variant, flag or scheduled event. It then checks the trace order and the
 * state left on spine objects and actors. Main.run plays a scene to its end, while Main.start
 * returns a run that the test ticks itself so it can sample positions, track times and slot
 * colours mid-scene. Checks go through the TraceLines helpers over the shared Trace.lines.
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

class OutdoorScenesTest {
    @Test
    fun `summer apple tree - kicks, shakes, collecting, the tree back to idle, the walk home`() {
        val run = Main.run(listOf("grandpa_apple_tree", "--seed", "2"))
        inOrder("sound: tree_shake", "events: tree_shake", "walk to spot 8", "clip 0 mini_scene/kick_the_apple_tree",
            "tree_spn: clip 0 kick_apple_tree", "sound: kick.ogg", "tree_spn: clip 0 idle loop", "clip 0 apple/shake_apple_tree",
            "sound: treeshake", "clip 0 apple/collection", "walk to spot 2", "home in", "exit")
        assertTrue(has("clip 0 apple/juggle apples") || has("clip 0 apple/eat"))
        val kicks = count("tree_spn: clip 0 kick_apple_tree")
        val shakes = count("tree_spn: clip 0 shake_apple_tree")
        // With seed 2 the tree is kicked two or three times and shaken four to six times.
        assertTrue(kicks in 2..3 && shakes in 4..6, "$kicks kicks, $shakes shakes")
        // After the summer scene the apple_1 slot has no colour transform at all; in winter (next
        // test) its alpha, index 3, is 0.
        assertEquals(null, run.model.actor("tree_spn").spineObject.getSlotColorTransform("apple_1"))
    }

    @Test
    fun `in winter the apples are hidden and the winter tree shakes, in spring nothing follows the kicks`() {
        val run = Main.run(listOf("grandpa_apple_tree", "--seed", "2", "--season", "winter", "--flag", "1"))
        assertEquals(0f, run.model.actor("tree_spn").spineObject.getSlotColorTransform("apple_1")[3])
        inOrder("placed at (1500.0, 251.0)", "clip 0 mini_scene/look_in_the_sky", "tree_spn: clip 0 kick_winter_tree",
            "tree_add: shown", "tree_spn: clip 0 shake_winter_tree_mega", "exit")
        assertFalse(has("walk to spot 8"))
        // Same seed in spring: the kicks happen but no apple shake clip follows.
        Main.run(listOf("grandpa_apple_tree", "--seed", "2", "--season", "spring"))
        assertFalse(has("clip 0 apple/shake"))
    }

    @Test
    fun `rain at the tree drops the queue for show, hide, home and exit`() {
        Main.run(listOf("grandpa_apple_tree", "--seed", "2", "--season", "autumn", "--event", "rain@30"))
        inOrder("events: rain", "show props", "walk to spot 2", "hide props", "idle", "home in", "exit")
        // Skips the rain line and the one after it, then requires that no apple clip is played in
        // the rest, so the queued apple clips were dropped.
        assertFalse(Trace.lines.dropWhile { "events: rain" !in it }.drop(2).any { "clip 0 apple/" in it })
    }

    @Test
    fun `fishing - the walk to the pond, the catches, and after 180 s the way off`() {
        Main.run(listOf("grandpa_fishing", "--seed", "2"))
        inOrder("layer 2", "outfit fisherman", "events: fishing (stands)", "walk to spot 3", "walk to spot 18", "startFishing",
            "events: fishing cleared", "stopFishing", "layer 1", "walk to spot 2", "wait 4000 ms", "exit")
        // The fishing event is cleared only after 180 s of scene time.
        assertTrue(time("events: fishing cleared") > 180.0)
    }

    @Test
    fun `the golden fish - placed at the pond, the catch skips ahead and the glare follows the track`() {
        val run = Main.start(listOf("grandpa_fishing", "--variant", "1"))
        run.village.tick(Main.FRAME_MS)
        val spine = run.model.grandpa().spineObject
        // After a single frame the track time is already at least 110/30 s, about 3.67 s, so the
        // catch clip was started partway in rather than from 0.
        assertTrue(spine.state.getCurrent(0).trackTime >= 110 / 30f)
        assertEquals("gold_fish", spine.getAttachment("fish"))
        // Thirty more frames let the glare fade in on the fish while the bucket's glare stays at
        // alpha 0.
        repeat(30) { run.village.tick(Main.FRAME_MS) }
        assertTrue(spine.getSlotColorTransform("glare")[3] > 0f)
        assertEquals(0f, spine.getSlotColorTransform("glare_in_bucket")[3])
        inOrder("placed at (1850.0, 330.0)", "fishingSuccess", "attachment glare = fx_0003_glare_1")
    }

    @Test
    fun `the pig runs 200 ahead of grandpa in phase 2 and 200 behind before, and is hidden at the end`() {
        val run = Main.start(listOf("grandpa_pig_pursuit", "--seed", "2"))
        val scene = run.script as BaseScenario
        val pig = run.model.getPig()
        val seen = HashSet<Int>()
        while (!scene.isFinished()) {
            run.village.tick(Main.FRAME_MS)
            // Samples only while the scene runs and the pig is visible; before and after, the
            // pig's position is not checked.
            if (scene.isRunning && pig.isVisible) {
                seen.add(scene.getPhase())
                // In phase 2 the pig is 200 ahead of grandpa's worldX and otherwise 200 behind,
                // within 5. For example, grandpa at 1000 gives 1200 in phase 2 and 800 before it.
                assertEquals(scene.actor.worldX + if (scene.getPhase() == 2) 200f else -200f, pig.worldX, 5f)
            }
        }
        assertTrue(2 in seen)
        assertFalse(pig.isVisible)
        inOrder("gait run", "walk to spot", "sound: pig", "exit", "pig: hidden")
    }

    @Test
    fun `pig sledding - the sled loads and plays, grandpa pulls it along the sled path and lets it go`() {
        val run = Main.run(listOf("grandpa_pig_sledding", "--seed", "1"))
        inOrder("sled fastened on, pig on it", "sled: clip 0 sled/idle", "sled: clip 0 sled/idle queued",
            "sled: clip 0 sled/wave queued", "sled: clip 0 sled/idle loop queued", "clip 0 sled/walk loop", "exit", "sled and pig let go")
        // Once let go, the sled is parented to the village content instead of grandpa.
        assertTrue(run.model.actor("sled").parent == run.village.getContent())
    }
}
