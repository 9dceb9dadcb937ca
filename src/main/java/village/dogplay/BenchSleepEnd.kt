/*
 * Plays the end of the bench sleep on both sides. The GrandpaBench side plays four sleep reactions
 * and the bench finish, clearing anims after each one. The GrandmaBench side plays four sleep
 * anims the same way. Before those, a callback lifts the client script's view to one unit above
 * the second actor's world Z.
 */
package village.dogplay

import app.async.Continuation
import app.farm.ActorSpawnEvent
import app.digging.GrandpaBench
import app.grandma.GrandmaBench
import app.actions.ClearAnims
import app.actions.ScriptEnd

internal class BenchSleepEnd(a: ActorSpawnEvent, b: ActorSpawnEvent, startNow: ActorPairScript.StartCallback) : ActorPairScript(a, b, startNow) {

    override fun resetPseudoZ() {
        first.view.setPseudoZ(Float.NaN)
    }

    override fun runStep(s: ActorSpawnEvent) {
        require(s is GrandpaBench)
        // Needs four or more getSleepReactionNames(). Indices 0 to 3 each play, with anims
        // cleared after each.
        for (i in 0..3) {
            s.addAction(s.NamedAction(GrandpaBench.getSleepReactionNames()[i]))
            s.addAction(ClearAnims())
        }
        s.addAction(s.NamedAction("bench/bench_sleep_finish"))
        s.addAction(ClearAnims())
        s.addAction(ScriptEnd())
    }

    override fun runClientStep(s: ActorSpawnEvent) {
        s.addCallback { setPseudoZAboveBench(s, this@BenchSleepEnd, it) }

        require(s is GrandmaBench)
        // The loop reads indices 0 to 3, so sleepAnimNames() must hold four or more names.
        repeat(4) {
            s.addAction(s.GrandmaAnim(GrandmaBench.sleepAnimNames()[it]))
            s.addAction(ClearAnims())
        }
        s.addAction(ClearAnims())
        s.addAction(ScriptEnd())
    }

    private fun setPseudoZAboveBench(script: ActorSpawnEvent, pairScript: BenchSleepEnd, it: Continuation) {
        script.view.setPseudoZ((pairScript.second.spine.worldZ + 1f))
    }

}
