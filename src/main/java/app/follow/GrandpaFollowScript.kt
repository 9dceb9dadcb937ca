package app.follow

import app.actions.MoveToAction
import app.core.Direction
import app.farm.ActorSpawnEvent
import app.farm.DefaultSettings
import app.math.Vector2
import app.spine.SpineActor

/**
 * The actor follows grandpa: it walks up to 60 units behind him and, when looping, again as long as
 * he has moved on. Grandpa himself has no one to follow.
 */
class GrandpaFollowScript(actor: SpineActor, private val settings: DefaultSettings) : ActorSpawnEvent("follow", actor) {
    private var walks = 0

    override fun onUpdate() {
        val grandpa = actor.landscape.villageModel.getGrandpa()
        val behind = Vector2(grandpa.worldX - 60f * Direction.xSign(grandpa.direction), grandpa.worldZ)
        val far = behind.minus(actor.worldPositionXZ).length() > 1f
        if (actor === grandpa || !far || (walks > 0 && !settings.looping)) return finish()
        walks++
        addAction(MoveToAction(behind))
    }
}
