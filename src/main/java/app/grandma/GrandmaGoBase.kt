package app.grandma

import app.digging.BaseScenario

/** A scene of grandma's: grandpa's scene base on her actor. While she is kept for a game, she waits in it for her partner. */
open class GrandmaGoBase(name: String, grandma: GrandmaActor) : BaseScenario(name, grandma) {
    override fun keepsRunning(): Boolean = super.keepsRunning() || actor.busyWithName() != null
}
