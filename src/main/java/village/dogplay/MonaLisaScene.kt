/*
 * Pairs an ArtistScene painting the Mona Lisa with a GrandmaBench that watches it. The artist side
 * queues a start, six paint steps, a final idle, the finish, a MoveAction(9) and an end. Grandma
 * plays start and idle, waits 3000, then reacts twice.
 */
package village.dogplay

import app.digging.ArtistScene
import app.farm.ActorSpawnEvent
import app.grandma.GrandmaBench
import app.actions.ClearAnims
import app.actions.MoveAction
import app.actions.ScriptEnd
import app.actions.Wait
import app.util.RandomSource

internal class MonaLisaScene(a: ActorSpawnEvent, b: ActorSpawnEvent, startNow: ActorPairScript.StartCallback) : ActorPairScript(a, b, startNow) {

    override fun runStep(s: ActorSpawnEvent) {
        require(s is ArtistScene)
        s.addAction(s.ActionStep("artist/monalisa/start"))

        // Indices 0 to 5 of both lists are read here, and index 6 of the idle list after the loop.
        // So the idle list needs seven entries and the paint list six.
        repeat(6) {
            // A bound of 3 makes a 0 one chance in three, so each paint step may be preceded by an
            // idle anim.
            if (RandomSource.generator.nextInt(3) == 0) {
                s.addAction(s.ActionStep(ArtistScene.getMonalisaIdleAnims()[it]))
            }
            s.addAction(s.ActionStep(ArtistScene.getMonalisaPaintAnims()[it]))
        }

        s.addAction(s.ActionStep(ArtistScene.getMonalisaIdleAnims()[6]))
        s.addAction(ClearAnims())
        s.addAction(s.ActionStep("artist/monalisa/finish"))
        s.addAction(MoveAction(9, MoveAction.MoveMode.MOVE))
        s.addAction(ScriptEnd())
    }

    override fun runClientStep(s: ActorSpawnEvent) {
        require(s is GrandmaBench) { "grandma on bench expected" }
        s.addAction(s.GrandmaAnim("monalisa/start"))
        s.addAction(s.GrandmaAnim("monalisa/idle"))
        s.addAction(ClearAnims())
        s.addAction(Wait(3000))
        s.addAction(s.GrandmaAnim("monalisa/reaction"))
        s.addAction(s.GrandmaAnim("monalisa/reaction"))
        s.addAction(ScriptEnd())
    }

}
