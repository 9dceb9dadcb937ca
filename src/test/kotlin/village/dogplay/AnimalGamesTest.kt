/*
 * Checks the cat's fishing prank, the dog petting, the stick game, the dog's wait and target
 * scripts. These are pair behaviours in which one actor's script asks for an interaction and the
 * other's answer starts a shared behaviour. Most tests read the order of trace lines and the
 * counts of matching clips. Some build the state by hand instead: they mark the dog busy, start
 * bare BaseScenario or ActorSpawnEvent scripts on grandpa, and start a StickPlayDog directly to
 * watch how the dog's activity reacts.
 */
package village.dogplay

import app.TraceLines.count
import app.TraceLines.has
import app.TraceLines.inOrder
import app.animal.behavior.GoToTargetActivity
import app.cat.CatFishing
import app.core.Trace
import app.digging.BaseScenario
import app.farm.ActivityPolicy
import app.farm.ActorSpawnEvent
import app.farm.Main
import app.terrain.Terrain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnimalGamesTest {
    @Test
    fun `the cat busts the sleeping fisherman, runs off and goes home to sit`() {
        val run = Main.run(listOf("fishing_cat", "--seed", "3", "--season", "winter"))
        inOrder("cat: start goTarget", "cat: start cat_fishing", "events: fishing_sleep (stands)", "events: interaction_request about cat",
            "events: interaction_response 1 about grandpa", "pair: FishingCatBehavior: cat and grandpa",
            "cat: play(scene/fisher/fishing_busted)", "cat: gait run", "grandpa: play(winter_fishing/sleep/finish)",
            "grandpa: play(winter_fishing/sleep/fishing_cat_busted)", "events: fishing_sleep cleared", "grandpa: faces",
            "cat: posture sit", "FishingCatBehavior finished", "cat: end goTarget")
        val cat = run.model.actor("cat")
        // After the chase the cat is left exactly at the cat_home point.
        assertEquals(run.model.point("cat_home"), cat.worldPositionXZ)
    }

    @Test
    fun `petting by grandpa - one round, the dog is petted once, grandpa pets once, and both parts end`() {
        Main.run(listOf("petting", "--variant", "0", "--seed", "2"))
        inOrder("dog: walk to spot 34", "dog: play(lie/lie_down)", "events: interaction_request about dog",
            "interaction_response 1 about grandpa", "pair: PettingBehavior: dog and grandpa", "grandpa: action(bench/pet_dog)",
            "grandpa: end of part", "dog: end of part", "PettingBehavior finished")
        // One petting round: the dog's petting clip and grandpa's pet action each appear once.
        assertEquals(1, count("dog: play(lie/petting_grandpa)"))
        assertEquals(1, count("grandpa: action(bench/pet_dog)"))
        // Variant 1 pairs the dog with grandma instead, again for a single petting clip.
        Main.run(listOf("petting", "--variant", "1", "--seed", "2"))
        inOrder("pair: PettingBehavior: dog and grandma", "grandma: play(bench/pet_dog)", "dog: play(lie/petting_grandma)", "PettingBehavior finished")
        assertEquals(1, count("dog: play(lie/petting_grandma)"))
    }

    @Test
    fun `the stick game - grandpa and the dog play the same rounds, then reset, and grandpa goes home`() {
        val run = Main.start(listOf("play_dog_grandpa", "--seed", "2"))
        val stick = run.model.actor("stick")
        // The stick lies at z 222 and at one of two x positions, picked by the seed.
        assertEquals(222f, stick.worldZ)
        assertTrue(stick.worldX == 1445f || stick.worldX == 1155f, "stick at ${stick.worldX}")
        Main.runClock(run)
        inOrder("grandpa: start go", "grandpa: start wait for chill", "dog: end chill", "dog: start waiting", "dog: start play_dog_grandpa",
            "pair: StickPlayDog: grandpa and dog", "sound: village/whistle_double.ogg volume 1.5", "grandpa: play(dog/stick_play/pickup_stick)",
            "stick: hidden", "dog: play(scene/stick_play/drop_stick)", "stick: shown", "grandpa: reset", "grandpa: end of part",
            "StickPlayDog finished", "grandpa: return home", "grandpa: end go")
        // Each fake throw is answered by exactly one run-for-nothing clip.
        assertEquals(count("grandpa: play(dog/stick_play/throw_stick_fake)"), count("dog: play(scene/stick_play/run_for_nothing)"))
        // Every hold of the dog at -106 is matched by a release.
        assertTrue(count("holds dog at -106.0") == count("lets dog go"))
        // The rounds are played at once: the dog's forced release while grandpa holds it, his pickup after its drop.
        var holding = false
        // Starts true so the first pickup passes; each pickup clears it, so a second pickup needs
        // a drop in between.
        var dropped = true
        for (line in Trace.lines) {
            if ("holds dog at" in line) holding = true
            if ("lets dog go" in line) holding = false
            if ("dog: play(scene/stick_play/forced_stick_release)" in line) assertTrue(holding, line)
            if ("dog: play(scene/stick_play/drop_stick)" in line) dropped = true
            if ("grandpa: play(dog/stick_play/pickup_stick)" in line) assertTrue(dropped, line).also { dropped = false }
        }
        // After the game the dog is no longer available for play_dog_grandpa.
        assertFalse(run.model.dog.isAvailableFor("play_dog_grandpa"))
    }

    @Test
    fun `the dog's wait - it pauses while grandpa is in the game, and gives up when he cannot join`() {
        val run = Main.start(listOf("dog_chill", "--seconds", "1"))
        val dog = run.model.dog
        val grandpa = run.model.grandpa()
        // Marks the dog busy with the game and puts grandpa in a bare scenario of the same id, so
        // the dog's wait sees him in the game.
        dog.setBusyWith("play_dog_grandpa")
        val inGame = object : BaseScenario("play_dog_grandpa", grandpa) {}
        grandpa.startScript(inGame)
        // Cancels the dog's running dog_chill script before the stick game is started by hand.
        dog.currentScript()!!.cancel()
        StickPlayDog(grandpa, dog).start(inGame)
        repeat(20) { run.village.tick(Main.FRAME_MS) }
        // While grandpa is in the game, the dog's current activity is waiting.
        assertEquals("waiting", dog.currentActivityId())
        // A script that rejects every other activity and keeps running stands for grandpa being
        // unable to join; within 5 frames the dog cancels its wait.
        grandpa.startScript(object : ActorSpawnEvent("busy", grandpa) {
            override fun getOtherActivityPolicy(activityId: String) = ActivityPolicy.REJECT

            override fun keepsRunning() = true
        })
        repeat(5) { run.village.tick(Main.FRAME_MS) }
        assertTrue(has("dog: cancel waiting"))
    }

    @Test
    fun `a target script - the dog runs it and leaves the way it faces, and a target on another terrain is refused`() {
        val run = Main.run(listOf("dog_go_target", "--variant", "1"))
        inOrder("dog: start goTarget", "dog: start cat_fishing", "dog: end cat_fishing", "dog: end goTarget")
        // After cat_fishing ends no turn line is logged, so the dog leaves in the direction it
        // already faces.
        assertFalse(Trace.lines.dropWhile { "end cat_fishing" !in it }.any { "turn" in it })
        val dog = run.model.dog
        // Starting a go-to-target script whose spot lies on ROAD throws an IllegalStateException
        // naming the level mismatch.
        val refused = assertThrows(IllegalStateException::class.java) {
            dog.startScript(GoToTargetActivity(dog, CatFishing.FishingSpot(Terrain.TerrainType.ROAD)))
        }
        assertTrue(refused.message!!.startsWith("target.levelId=ROAD mismatch"))
    }
}
