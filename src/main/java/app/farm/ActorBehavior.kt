package app.farm

import app.core.Direction
import app.spine.SpineActor

/** A walk target whose script runs on arrival (createScript); then the walker leaves by an exit. */
open class ActorBehavior : ActionSettings() {
    private val exits = listOf(
        OutDirection(Direction.RIGHT, setOf(Direction.RIGHT)),
        OutDirection(Direction.LEFT, setOf(Direction.LEFT)),
    )

    override fun outDirections(): List<OutDirection> = exits

    /** The script to run at the target. */
    open fun createScript(actor: SpineActor): ActorSpawnEvent = error("$this has no script")

    /** Whether a subclass gives a script. */
    fun hasScript(): Boolean =
        javaClass.getMethod("createScript", SpineActor::class.java).declaringClass != ActorBehavior::class.java
}
