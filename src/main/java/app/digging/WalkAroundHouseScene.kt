/*
 * Loops a walk demo: the character jumps to location 34 facing direction 1, then each cycle walks
 * to 45 and to 11. At each stop it turns instantly and plays turn-in clips, waits, and plays
 * turn-out clips. init fixes the walk speed at 10 and turns off inertia.
 */
package app.digging

import app.actions.MoveAction
import app.actions.RotateAction
import app.actions.WaitAction
import app.scene.SceneHelper
import app.spine.SpineActor

class WalkAroundHouseScene(spineActor: SpineActor) : BaseScenario("grandpa_walk_around_house", spineActor) {

    init {
        getSpineController().setWalkSpeed(10f)
        getMotion().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
        setLooped(true)
    }

    override fun startScene() {
        jumpToLocation(34)
        addAction(SceneHelper.SetDirection(1))
    }

    override fun chooseNextAction() {
        // At each stop the clips step 0→45→90, hold for WaitAction(2), then step back 90→45→0. The
        // stop at 45 uses the "from_" clip names; the stop at 11 uses the plain ones.
        var a = MoveAction(45, MoveAction.MoveMode.MOVE)
        addAction(a)
        addAction(RotateAction().apply { setInstant(true) })
        addAction(SceneHelper.PlayAnimation("walk/0_to_from_45", "all"))
        addAction(SceneHelper.PlayAnimation("walk/from_45_to_from_90", "all", true))
        addAction(WaitAction(2))
        addAction(SceneHelper.PlayAnimation("walk/from_90_to_from_45", "all"))
        addAction(SceneHelper.PlayAnimation("walk/from_45_to_0", "all"))
        a = MoveAction(11, MoveAction.MoveMode.MOVE)
        addAction(a)
        addAction(RotateAction().apply { setInstant(true) })
        addAction(SceneHelper.PlayAnimation("walk/0_to_45", "all"))
        addAction(SceneHelper.PlayAnimation("walk/45_to_90", "all", true))
        addAction(WaitAction(2))
        addAction(SceneHelper.PlayAnimation("walk/90_to_45", "all"))
        addAction(SceneHelper.PlayAnimation("walk/45_to_0", "all"))
    }

    override fun onCreate() {
        super.onCreate()
        // The walk area is set up only after base creation finishes.
        initWalkArea()
    }

    companion object {
    }
}
