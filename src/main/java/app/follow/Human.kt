package app.follow

import app.farm.LandscapeContext
import app.math.Vector2
import app.spine.SpineActor

/** A human actor of the village (grandpa, grandma): the props on their skeleton and what they are busy with. */
abstract class Human(context: LandscapeContext) : SpineActor(context), Person {
    private class Prop(val track: Int, val slot: Int, val offset: Vector2)

    private val props = LinkedHashMap<String, Prop>()
    private var busyWith: String? = null

    /** Attaches the named prop to the skeleton: on a track's bone slot, at an offset. */
    fun attachProp(
        track: Int, slot: Int, name: String, skin: String?, alpha: Float, scale: Float,
        offset: Vector2, pivot: Vector2 = Vector2(0f), rotation: Float = 0f, angle: Float = 0f,
    ) {
        if (name in props) return
        props[name] = Prop(track, slot, offset)
        (getChildByName(name))?.isVisible = true
        trace("prop $name on (track $track, slot $slot, offset $offset${if (angle != 0f) ", angle $angle" else ""})")
    }

    fun detachProp(name: String) {
        if (props.remove(name) == null) return
        (getChildByName(name))?.isVisible = false
        trace("prop $name off")
    }

    fun isBusy(): Boolean = busyWith != null
}
