package app.follow

import app.farm.ActorKind
import app.farm.ActorRef

/** Someone of a kind: a human actor, or a script that acts toward one. */
interface Person : ActorRef {
    fun getKind(): ActorKind
}
