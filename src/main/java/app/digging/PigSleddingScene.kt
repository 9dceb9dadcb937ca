/*
 * Sends the character riding a sled across the screen along a fixed path, then exits. The
 * constructor sets the path through the locations and ties the sled walk clip's speed to the
 * controller's walk speed. startScene picks a start side at random, places the actor past that
 * screen edge, queues a DelayAction toward the far path end, and attaches the sled under the pig.
 * onCreate waits for the landscape's sled actor to load, then adds it to the content and sets its
 * idle and wave clips; removeListeners detaches the sled.
 */
package app.digging

import app.actions.DelayAction
import app.actions.ExitAction
import app.graphics.createColorTransform
import app.math.Vector2
import app.farm.SledActor
import rs.lib.mp.spine.SpineObject
import app.spine.SpineActor

class PigSleddingScene(actor: SpineActor) : BaseScenario("grandpa_pig_sledding", actor) {

    private val walkAnims = arrayOf("sled/walk")
    /**
     * These are the two path ends: start type 0 waits on the last (22), start type 1 on the first
     * (24).
     */
    private val sledFrames = arrayOf(24, 22)

    init {
        // The path runs from 24 through 5, 0, 23, 1 and 21 to 22.
        setPath(getLandscape().getPathFinder().findPath(listOf(sledFrames[0], 5, 0, 23, 1, 21, sledFrames[1])))
        getSpineController().setAnimationSpeedProvider { animName, speed -> sledSpeed(animName, speed) }
    }

    private fun sledSpeed(animName: String, speed: Float): Float {
        // Only the sled walk clip follows the walk speed; every other clip gets NaN.
        return if (animName == walkAnims[0]) getSpineController().getWalkSpeed() else Float.NaN
    }

    override fun getWalkAnim(angle: Float, towardBack: Boolean): String {
        // Every angle and facing resolves to the single sled clip.
        return walkAnims[0]
    }

    override fun removeListeners() {
        super.removeListeners()
        getCharacter().detachChild("pig", "sled")
    }

    override fun startScene() {
        initActor()
        // 0 starts at the left screen edge (global x 0), 1 at the right edge (the view width).
        val startType = getRandom().nextInt(2)
        when (startType) {
            0 -> {
                val vect = Vector2(0f, 0f)
                // Five passes alternate snapping world Z to the ground projection of the current
                // position and setting screen X from the edge point in stage-local coordinates.
                for (i in 0..4) {
                    val p = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val h = getGround().project(p).toArray()
                    actor.setWorldZ(h[1])
                    val v = getStageContainer().globalToLocal(vect).toArray()
                    actor.setScreenX(v[0])
                }
                // The actor is then pushed 35 world units further left, faces direction 2, and
                // waits on 22 with offset (100, 0).
                actor.setWorldX(actor.getWorldX() - 35)
                setDirection(2)
                addAction(DelayAction(sledFrames.last(), Vector2(100, 0), true))
            }
            1 -> {
                val vect = Vector2(getContext().getView().size.getWidth(), 0f)
                for (i in 0..4) {
                    val p = Vector2(actor.getWorldX(), actor.getWorldZ())
                    val h = getGround().project(p).toArray()
                    actor.setWorldZ(h[1])
                    val v = getStageContainer().globalToLocal(vect).toArray()
                    actor.setScreenX(v[0])
                }
                // This mirrors case 0: 35 units further right, direction 1, waiting on 24 with
                // offset (-100, 0).
                actor.setWorldX(actor.getWorldX() + 35)
                setDirection(1)
                addAction(DelayAction(sledFrames.first(), Vector2(-100, 0), true))
            }
            else -> throw Exception("Unknown start type: $startType")
        }

        val pig = getCharacter()
        // Attached under the name "sled" to parent "pig", the same pair that removeListeners
        // detaches.
        pig.attachChild("sled", "sled", 1f, 1f, 0f, 0f, 0f, -5f, 0f, 0f, false, "pig")
        getActorSpine().setSlotColorTransform("wite", createColorTransform(1f))
        getActorSpine().setUseCulling(false)
    }

    override fun chooseNextAction() {
        addAction(ExitAction())
    }

    override fun onCreate() {
        super.onCreate()
        val sled = getLandscape().getSledActor()
        sled.onLoaded { setupSled(sled, it) }
    }

    private fun setupSled(sled: SledActor, loadedActor: SpineActor) {
        // Nothing is added once the landscape is disposed.
        if (getLandscape().isDisposed) return
        getLandscape().getContent().addChild(sled)
        getSledSpine().setPlaying(true)
        // The fourth argument is false only on the first of three idle calls. Every later call,
        // including the wave and the final looping idle, passes true.
        for (i in 0..2) {
            getSledSpine().setAnimation(0, "sled/idle", false, i > 0)
        }
        getSledSpine().setAnimation(0, "sled/wave", false, true)
        getSledSpine().setAnimation(0, "sled/idle", true, true)
    }

    private fun getSledSpine(): SpineObject {
        return getLandscape().getSledActor().getSpineObject()
    }

    companion object {
    }
}
