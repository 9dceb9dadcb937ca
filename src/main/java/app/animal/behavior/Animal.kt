package app.animal.behavior

import app.actions.BaseAction
import app.actions.SleepAction
import app.farm.LandscapeContext
import app.spine.SpineActor
import app.terrain.Terrain
import app.util.RandomSource

/** A skeleton actor that walks the terrains on its own: the dog, the cat. */
abstract class Animal(context: LandscapeContext) : SpineActor(context) {
    private var terrainType = Terrain.TerrainType.UNDEF
    private var pose = DogPose.STAND

    /** The clips the animal idles with between walks. */
    protected abstract fun idleAnims(): List<String>

    fun terrain(): Terrain = landscape.villageModel.terrain(terrainType)

    fun moveToTerrain(type: Terrain.TerrainType) {
        terrainType = type
        trace("terrain ${type.label()}")
    }

    fun setPosture(pose: DogPose) = setPose(pose)

    fun setPose(pose: DogPose) {
        if (pose != this.pose) trace("pose ${pose.name.lowercase()}")
        this.pose = pose
    }

    /** An action that takes the pose when the queue reaches it. */
    fun createPoseAction(pose: DogPose): BaseAction = object : BaseAction() {
        override fun getName(): String = "pose ${pose.name.lowercase()}"

        override fun start() {
            setPose(pose)
            finish()
        }
    }

    /** One of the idle clips as an activity, or null (each as likely as one clip). */
    fun pickIdleActivity(): ActorActivity? {
        val clips = idleAnims()
        val i = RandomSource.generator.nextInt(clips.size + 1)
        if (i == clips.size) return null
        return object : ActorActivity("idle", this) {
            override fun onStart() = addAction(SleepAction(clips[i]))
        }
    }

    override fun toString(): String = "$name(${terrainType.label()}, $worldX, $worldZ)"
}
