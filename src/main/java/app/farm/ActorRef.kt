package app.farm

import rs.lib.mp.gl.actor.DisplayObject

/** Something in the village an event or the camera can point at. */
interface ActorRef {
    val displayObject: DisplayObject

    /** What the camera follows: a given target, or a pick of its own. */
    enum class CameraTarget { TARGET, RANDOM }
}
