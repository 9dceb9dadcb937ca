/*
 * Runs a paired bench sleep. The GrandpaBench side queues a SnoreAction each step, and a callback
 * lifts its view to one unit above the first actor's world Z. The GrandmaBench side queues the
 * sleep start and idle anims on its first client step and the finish on its second. Setting
 * sleepFinished there makes the next runStep queue ScriptEnd instead of snoring again.
 */
package village.dogplay

import app.async.Continuation
import app.digging.GrandpaBench
import app.farm.ActorSpawnEvent
import app.grandma.GrandmaBench
import app.actions.ScriptEnd
import app.util.RandomSource

internal class BenchSleepCycle(a: ActorSpawnEvent, b: ActorSpawnEvent, startNow: ActorPairScript.StartCallback) :
    ActorPairScript(a, b, startNow) {

    private var sleepFinished = false
    private var sleepStarted = false

    override fun resetPseudoZ() {
        second.view.setPseudoZ(Float.NaN)
    }

    override fun runStep(s: ActorSpawnEvent) {
        require(s is GrandpaBench)
        s.addCallback { raiseSleeper(s, this@BenchSleepCycle, it) }
        if (sleepFinished) {
            s.addAction(ScriptEnd())
        }
        else s.addAction(s.SnoreAction())
    }

    /**
     * The first call starts the sleep and the second finishes it. Setting sleepFinished then lets
     * runStep end instead of queuing another SnoreAction.
     */
    override fun runClientStep(s: ActorSpawnEvent) {
        require(s is GrandmaBench)
        if (sleepStarted) {
            s.addAction(s.GrandmaAnim("bench/sleep_finish"))
            s.addAction(ScriptEnd())
            sleepFinished = true
        }
        else {
            s.addAction(s.GrandmaAnim("bench/sleep_start"))

            // The loop's range 0..idleCount includes both ends, so a roll of 5 queues six idle
            // anims.
            val idleCount = RandomSource.generator.nextInt(5, 6 + 1)
            for (i in 0..idleCount) {
                s.addAction(s.GrandmaAnim("bench/sleep_idle"))
            }

            sleepStarted = true
        }
    }

    private fun raiseSleeper(script: ActorSpawnEvent, pairScript: BenchSleepCycle, it: Continuation) {
        script.view.setPseudoZ(pairScript.first.spine.worldZ + 1f)
    }

}
