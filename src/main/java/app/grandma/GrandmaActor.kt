package app.grandma

import app.farm.ActorKind
import app.farm.LandscapeContext
import app.follow.Human

/** The village's grandma. */
class GrandmaActor(context: LandscapeContext) : Human(context) {
    override fun getKind(): ActorKind = ActorKind.GRANDMA

    /** In the village and free. */
    fun canInteract(): Boolean = isSpawned && !isBusy()
}
