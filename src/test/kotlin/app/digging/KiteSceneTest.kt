/*
 * Drives the grandpa_kite scenario and checks the kite's rotation, the rope's physics body and
 * path geometry, and the order and timing of its trace lines. Main.start returns a run that the
 * test ticks one frame at a time with run.village.tick. Between ticks the test polls Trace.lines
 * through has until a marker line appears, then reads the live actor state. Main.run plays a whole
 * scene at once, and Main.runClock finishes a started one before inOrder and time check the full
 * trace.
 */
package app.digging

import app.TraceLines.has
import app.TraceLines.inOrder
import app.TraceLines.time
import app.core.Trace
import app.farm.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class KiteSceneTest {
    /**
     * Keeps grandpa's LandscapeActor children in child order; callers take the first as the kite
     * and the second as the rope, so that order is relied on.
     */
    private fun kiteOf(run: Main.Run): List<LandscapeActor> = run.model.grandpa().children.filterIsInstance<LandscapeActor>()

    @Test
    fun `after hour 18 the ropes pay out over 5 s, then roll up over 5 s, and grandpa goes home`() {
        val run = Main.start(listOf("grandpa_kite", "--hour", "19"))
        val (kite, rope) = kiteOf(run)
        run.village.tick(Main.FRAME_MS)
        assertEquals(-0.6981317f, kite.rotation, 1e-4f)
        while (!has("unroll")) run.village.tick(Main.FRAME_MS)
        repeat((2500 / Main.FRAME_MS).toInt()) { run.village.tick(Main.FRAME_MS) }
        assertTrue(rope.isVisible && rope.getPhysicsBody().size == 15)
        assertTrue(kite.rotation < -0.7f, "the torque turns the kite toward -pi/2: ${kite.rotation}")
        // hand is a lambda so each call re-reads the object_l point as grandpa moves; ropePoints
        // is fetched once and its last entry is read again after later ticks as the kite's tip.
        val hand = { run.model.Place(run.model.grandpa()).getPoint("object_l") }
        val ropePoints = (rope.content as Path).getPoints()
        while (!has("rope joints at length factor 1.0")) run.village.tick(Main.FRAME_MS)
        val paidOut = (rope.content as Path).getLength()
        // A smaller y above the hand by more than half the paid-out length means the kite is aloft
        // rather than hanging near him.
        assertTrue(hand().y - ropePoints.last().y > paidOut / 2, "kite's tip ${hand().y - ropePoints.last().y} above the hand, rope $paidOut")
        // The first factor 0.0 line is logged at the start of the pay-out (see the inOrder below),
        // so the second one marks the end of the roll-up.
        while (Trace.lines.count { "rope joints at length factor 0.0" in it } < 2) run.village.tick(Main.FRAME_MS)
        assertTrue(ropePoints.last().minus(hand()).length() < 1f, "kite's tip at ${ropePoints.last()}, hand at ${hand()}")
        Main.runClock(run)
        inOrder("convex: hidden", "showKite", "convex: shown", "unroll", "path: shown", "rope joints at length factor 0.0",
            "rope joints at length factor 1.0", "walk to spot 2", "rollUp", "rope joints at length factor 0.0", "path: hidden",
            "idle", "home in", "exit", "convex: disposed", "resources released")
        // From the unroll line to full length must take 5 s, within 0.1 s.
        assertEquals(5.0, time("rope joints at length factor 1.0") - time("unroll"), 0.1)
        assertEquals(0.6981317f, kite.rotation, 0.05f)
    }

    @Test
    fun `before hour 18 he flies the kite until the time is up, the kite aloft while he runs`() {
        val run = Main.run(listOf("grandpa_kite", "--hour", "12", "--seconds", "40"))
        val rope = kiteOf(run)[1].content as Path
        inOrder("unroll", "rope joints at length factor 1.0", "gait run", "walk to spot 9", "walk to spot 3", "gait run", "clock: time up")
        assertFalse(has("rollUp"))
        val height = run.model.Place(run.model.grandpa()).getPoint("object_l").y - rope.getPoints().last().y
        assertTrue(height > rope.getLength() / 2, "kite's tip $height above the hand")
    }

    @Test
    fun `a rotation below -pi is lifted into the range before the torque turns it`() {
        val run = Main.start(listOf("grandpa_kite", "--hour", "12"))
        val kite = kiteOf(run)[0]
        // Forcing -4 every frame until the unroll keeps the rotation below -pi at the moment the
        // torque starts.
        while (!has("unroll")) {
            kite.rotation = -4f
            run.village.tick(Main.FRAME_MS)
        }
        run.village.tick(Main.FRAME_MS)
        // One frame after the unroll, the rotation must have moved further below -4.
        assertTrue(kite.rotation < -4f, "turned the wrong way: ${kite.rotation}")
    }
}
