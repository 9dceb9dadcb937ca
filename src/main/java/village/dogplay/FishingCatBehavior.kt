/*
 * Plays the scene where a fishing cat is caught. runStep() drives the cat: it turns the cat round,
 * runs it 200 units toward lower X through obstacles, walks it home and sits it down.
 * runClientStep() drives the scenario side: it clears its queue, plays the matching sleep-end and
 * busted clips and then ends.
 */
package village.dogplay

import app.cat.Cat
import app.cat.CatActor
import app.cat.CatFishing
import app.cat.CatSit
import app.digging.BaseScenario
import app.core.Direction as DirectionUtil
import app.farm.ActorSpawnEvent
import app.follow.Human
import app.math.Vector2
import app.posture.Posture
import app.actions.AnimWalk
import app.actions.ClearAnims
import app.actions.MoveToAction
import app.actions.ScriptEnd

class FishingCatBehavior(a: ActorSpawnEvent, b: ActorSpawnEvent) : ActorPairScript(a, b, ActorPairScript.StartCallback.BOTH) {
    override fun runStep(s: ActorSpawnEvent) {
        require(s is CatFishing)
        val cat = s.actor() as Cat
        s.add(ClearAnims())
        s.queueSceneAnim("scene/fisher/fishing_busted")
        s.addCallback {
            // Added after the busted scene clip, so the turn and the stand come once that clip is
            // queued ahead of them.
            s.setDirection(DirectionUtil.opposite(s.direction()))
            cat.setPosture(Posture.STAND)
        }

        s.add(AnimWalk("run"))
        // The target is worked out now from the current position. For example, worldX 500 gives a
        // target X of 300 at the same Z.
        s.add(MoveToAction(Vector2(s.actor().worldX - 200f, s.actor().worldZ)).apply { setIgnoreObstacles(true) })
        s.add(AnimWalk("walk"))
        s.add(MoveToAction(CatActor(s).homePoint(s)).apply { setKeepDirection(true) })
        s.add(CatSit(Posture.SIT))
        s.add(ScriptEnd())
    }

    override fun runClientStep(s: ActorSpawnEvent) {
        check(s is BaseScenario)
        // Only the exact season id "winter" picks the winter_fishing clips; any other season uses
        // the plain ones.
        val winter = s.landscapeView().context.model.season.seasonId() == "winter"
        s.add(ClearAnims())
        // The queue is cleared before the new clips, so nothing queued earlier plays before them.
        s.actionQueue().clear()
        s.queueAnim(if (winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        s.queueAnim(if (winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")
        s.addCallback {
            s.markers().remove("fishing_sleep")
            s.human().face(Human.Facing.RANDOM)
        }
        s.actionQueue().enqueue(ScriptEnd())
    }
}
