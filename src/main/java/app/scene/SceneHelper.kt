package app.scene

import app.actions.BaseAction
import app.actions.Turn
import app.core.Direction
import app.core.Trace
import app.farm.ActorRef
import app.farm.VillageLifePart
import app.math.Vector2
import rs.lib.mp.gl.actor.DisplayObject

/**
 * The village's camera and ground: what the camera follows (a target, or a pick of its own; each
 * change pans for a second), and the projection of a point onto the nearest terrain line.
 */
class SceneHelper(private val village: VillageLifePart) {
    private var cameraTarget: DisplayObject? = null
    private var cameraUntilMs = Long.MAX_VALUE
    private var panUntilMs = 0L

    fun setCameraTarget(kind: ActorRef.CameraTarget, target: DisplayObject? = null, durationMs: Int = 0) {
        cameraTarget = if (kind == ActorRef.CameraTarget.TARGET) target else null
        cameraUntilMs = if (durationMs > 0) Trace.timeMs + durationMs else Long.MAX_VALUE
        panUntilMs = Trace.timeMs + PAN_MS
        Trace.log("camera", cameraTarget?.let { "follows ${it.name}" + if (durationMs > 0) " for $durationMs ms" else "" } ?: "picks its own view")
    }

    /** The target the camera follows, or null when it picks its own view. */
    fun getCameraTarget(): DisplayObject? = cameraTarget?.takeIf { Trace.timeMs < cameraUntilMs }

    /** The camera follows a target. */
    fun isFocused(): Boolean = getCameraTarget() != null

    /** The camera is still panning to its new view. */
    fun isCameraBusy(): Boolean = Trace.timeMs < panUntilMs

    /** The terrain of the type: its depth and grid row. */
    fun zoneInfo(type: app.terrain.Terrain.TerrainType): app.terrain.Terrain = village.terrain(type)

    fun spec(type: app.terrain.Terrain.TerrainType): app.terrain.Terrain = zoneInfo(type)

    fun getTerrain(type: app.terrain.Terrain.TerrainType): app.terrain.Terrain = zoneInfo(type)

    /** The point moved onto the terrain line nearest to it. */
    fun project(p: Vector2): Vector2 =
        Vector2(p.x, village.terrains().minBy { kotlin.math.abs(it.depth() - p.y) }.depth())

    /** Turns to face the direction. */
    class TurnAction(direction: Int) : Turn(direction)

    /** Faces the direction the next walk goes. */
    class WalkAction(direction: Int) : Turn(direction)

    /** Holds for the given seconds. */
    class Wait(seconds: Int) : app.actions.Wait(seconds * 1000)

    /** Faces the direction at once. */
    typealias SetDirection = app.actions.ChangeDirection

    /** Plays the clip once; "all" clears the other tracks first; hold keeps its last frame. */
    class PlayAnimation(private val anim: String, private val tracks: String, private val hold: Boolean = false) : BaseAction() {
        override fun getName(): String = "play($anim${if (hold) ", hold" else ""})"

        override fun start() {
            val state = actor.spineObject.state
            if (tracks == "all") (1 until state.tracks.size).forEach { state.clearTrack(it) }
            script().getScriptState().play(0, anim, false)
        }

        override fun update(dt: Float) = advanceTrack(0, dt)
    }

    companion object {
        const val PAN_MS = 1000L
    }
}
