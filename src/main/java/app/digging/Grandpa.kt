package app.digging

import app.actions.BaseAction
import app.actions.MoveToAction
import app.farm.ActorKind
import app.farm.LandscapeContext
import app.follow.Human
import app.math.Vector2
import app.spine.SpineActor
import app.util.WeightedPair

/** The village's grandpa. */
class Grandpa(context: LandscapeContext) : Human(context) {
    companion object {
        private val celebrations = arrayOf("celebrate/dance", "celebrate/jump", "celebrate/clap")

        /** His clips for a game won. */
        fun celebrationAnims(): Array<String> = celebrations
    }

    override fun getKind(): ActorKind = ActorKind.GRANDPA

    /** Holds the actor at the x offset beside him (the dog at the stick). */
    fun attachActor(other: SpineActor, dx: Float) {
        other.follow(this, dx, 0f)
        trace("holds ${other.name} at $dx")
    }

    fun detachActor(other: SpineActor) {
        other.follow(null, 0f, 0f)
        trace("lets ${other.name} go")
    }

    /** The way home: a walk to the house door, then in through it with the home-in clip; then he is inside, hidden. */
    class HomeInState(private val entrance: Vector2) : BaseAction() {
        private val walk = MoveToAction(entrance)
        private var clip = "home_in"
        private var walkClip: String? = null
        private var animated = true
        private var running: Boolean? = null

        /** The way home: the clip walked with, then the clip in through the door. */
        fun setRoute(route: WeightedPair<String, String>) {
            walkClip = route.first
            clip = route.second
        }

        /** Without, he goes in without the door clip. */
        fun setAnimated(b: Boolean) {
            animated = b
        }

        /** Running or walking home, whatever the gait before. */
        fun setRunning(b: Boolean) {
            running = b
        }

        override fun getName(): String = "home in at $entrance"

        override fun start() {
            running?.let { actor.motion.gait = if (it) "run" else "walk" }
            walk.bind(script())
            walk.start()
            walkClip?.let { script().getScriptState().play(0, it, true) }
            // Already at the door: the walk is over at once, and he goes in through it.
            if (walk.isComplete() && animated) script().getScriptState().play(0, clip, false)
        }

        override fun update(dt: Float) {
            if (!walk.isComplete()) {
                walk.update(dt)
                if (walk.isComplete() && animated) script().getScriptState().play(0, clip, false)
                return
            }
            advanceTrack(0, dt)
            if (isComplete()) actor.isVisible = false
        }
    }
}
