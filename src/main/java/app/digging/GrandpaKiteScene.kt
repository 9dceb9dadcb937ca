/*
 * Stages a kite-flying scene for a Spine character: one diamond-shaped kite, a taut rope to the
 * hand anchor and two loose tail ropes. These are built hidden in onCreate and attached to the
 * physics world when unrolling starts. startScene and chooseNextAction queue the actions, and
 * UnrollAction and RollUpAction share rollProgress to grow or shrink the rope joints over 5 units.
 * tick applies wind and a righting torque while ropesAttached is set, and otherwise pins the kite
 * to "center_obj". RollUp has to run before ExitAction so that the ropes are detached.
 */
package app.digging

import app.actions.AnimWalk
import app.actions.BaseAction
import app.actions.DelayAction
import app.actions.ExitAction
import app.actions.IdleAction
import app.actions.CommonActions
import app.spine.SpineActor
import app.graphics.ColorMath as ColorTransformUtil
import app.math.MathUtil
import app.math.Vector2
import physics.PhysicsManager
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.TextureAtlasLoadTask
import app.core.Direction
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class GrandpaKiteScene(actor: SpineActor) : BaseScenario("grandpa_kite", actor) {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * Set only by attachRopes and cleared only by detachRopes; tick and RollUpAction branch on it
     * to choose between physics-driven and manually placed kite motion.
     */
    private var ropesAttached = false
    /**
     * Shared by UnrollAction and RollUpAction, and reset in each start(), so the two actions must
     * not overlap.
     */
    private var rollProgress = 0f

    private val actors = ArrayList<LandscapeActor>()
    /**
     * Physics joint handles returned by addRopeShape, kept so applyJointLengthFactor can rescale
     * every rope joint at once.
     */
    private val joints = ArrayList<Any>()

    companion object {
        // 40 degrees in radians
        private val maxAngle = 0.6981317f
    }

    override fun startScene() {
        // When flag 1 is set, the character is placed at point 2 and shows the kite at once;
        // otherwise it idles, prepares and pauses around showing it. Both paths then turn and
        // unroll.
        if (hasFlag(1)) {
            placeAt(2)
            addAction(ShowKiteAction())
        } else {
            addAction(IdleAction())
            addAction(CommonActions.Prepare())
            addAction(ShowKiteAction())
            addAction(CommonActions.Pause())
        }
        addAction(CommonActions.Turn(1))
        addAction(UnrollAction())
    }

    override fun chooseNextAction() {
        // The evening branch applies from hour 19 onward. It walks, rolls the kite up, then queues
        // a go-back action created not running before exiting.
        if (getHour() > 18) {
            addAction(AnimWalk("walk"))
            addAction(DelayAction(2))
            addAction(RollUpAction())
            addAction(IdleAction())
            val goBack = createGoBackAction()
            goBack.setRunning(false)
            addAction(goBack)
            addAction(ExitAction())
            return
        }

        // Before evening the scene keeps flying: one run animation followed by two delays, after
        // which this method is called again.
        addAction(AnimWalk("run"))
        addAction(DelayAction(9))
        addAction(DelayAction(3))
    }

    override fun onCreate() {
        super.onCreate()

        // Create kite actor
        val kitePoints = arrayOf(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 33f + 27f),
            Vector2(-22f, 0f),
        )

        val convex = Convex()
        convex.setColor(0xFFFFFF)
        convex.setPoints(kitePoints)
        convex.setUvs(arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1f, 0.35483870967742f),
            Vector2(0.5f, 1f),
            Vector2(0f, 0.35483870967742f),
        ))
        kiteActor = LandscapeActor(getLandscapeView(), convex)
        character.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.setWorldX(character.getWorldX())
        // Lifts the kite so its tail tip sits at y -300: -300 - 60 = -360.
        kiteActor.setWorldY(-300f - convex.getPoints()[2].getCoords()[1])
        kiteActor.setWorldZ(character.getWorldZ())
        kiteActor.setRotation(0f)

        // Create rope actor
        val ropePoints = ArrayList<Vector2>()
        // Placeholder rope of 15 points climbing 20 apart from 50 above the character. attachRopes
        // overwrites these and relies on the count being 15.
        for (i in 0 until 15) {
            val x: Float = character.getWorldX()
            val y: Float = character.getWorldY() - 50 - 20 * i
            ropePoints.add(Vector2(x, y))
        }
        val ropePath = Path(getStage().getGraphics().getMeshFactory(), getStage().getTextureManager())
        ropePath.setColor(0xFFFFFF)
        ropePath.setThickness(1f)
        ropePath.setSubdivisions(4)
        ropePath.setPoints(ropePoints.toTypedArray())

        ropeActor = LandscapeActor(getLandscapeView(), ropePath)
        character.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.setWorldX(0f)
        ropeActor.setWorldY(0f)
        ropeActor.setWorldZ(character.getWorldZ())

        // Create free rope actor 1
        val freeRopePoints1 = ArrayList<Vector2>()
        // Loose tail hanging straight down from the kite tip, 36 apart. The second tail below uses
        // 24, so the two differ in length.
        for (i in 0 until 8) {
            val x = kiteActor.getWorldX() + convex.getPoints()[2].getCoords()[0]
            val y = kiteActor.getWorldY() + convex.getPoints()[2].getCoords()[1] + (36 * i)
            freeRopePoints1.add(Vector2(x, y))
        }
        val freeRopePath1 = Path(getStage().getGraphics().getMeshFactory(), getStage().getTextureManager(), true)
        freeRopePath1.setColor(0xFFFFFF)
        freeRopePath1.setThickness(4f)
        freeRopePath1.setSubdivisions(4)
        freeRopePath1.setPoints(freeRopePoints1.toTypedArray())

        freeRopeActor1 = LandscapeActor(getLandscapeView(), freeRopePath1)
        character.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.setWorldX(0f)
        freeRopeActor1.setWorldY(0f)
        freeRopeActor1.setWorldZ(character.getWorldZ())

        // Create free rope actor 2
        val freeRopePoints2 = ArrayList<Vector2>()
        for (i in 0 until 8) {
            val x = kiteActor.getWorldX() + convex.getPoints()[2].getCoords()[0]
            val y = kiteActor.getWorldY() + convex.getPoints()[2].getCoords()[1] + (24 * i)
            freeRopePoints2.add(Vector2(x, y))
        }
        val freeRopePath2 = Path(getStage().getGraphics().getMeshFactory(), getStage().getTextureManager(), true)
        freeRopePath2.setColor(0xFFFFFF)
        freeRopePath2.setThickness(4f)
        freeRopePath2.setSubdivisions(4)
        freeRopePath2.setPoints(freeRopePoints2.toTypedArray())

        freeRopeActor2 = LandscapeActor(getLandscapeView(), freeRopePath2)
        character.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.setWorldX(0f)
        freeRopeActor2.setWorldY(0f)
        freeRopeActor2.setWorldZ(character.getWorldZ())

        // Textures load asynchronously, so the shapes first draw with only their white color until
        // the finish signal applies the atlas textures.
        val textureLoader = TextureAtlasLoadTask(getLandscapeView().getRenderer(), getLandscape().getResourcePath() + "/kite", 4)
        textureLoader.onFinishSignal.add { event ->
            applyTextures(textureLoader, convex, freeRopePath1, freeRopePath2, event)
        }

        textureLoader.start()
    }

    private fun applyTextures(
        loader: TextureAtlasLoadTask,
        convex: Convex,
        freeRopePath1: Path,
        freeRopePath2: Path,
        event: TaskEvent
    ) {
        val atlas = loader.getAtlas()

        // Looks up textures by name only; the shapes created in onCreate are passed in because
        // they are not kept as fields.
        convex.setTexture(atlas.getTexture("rhomb_classic"))
        freeRopePath1.setTexture(atlas.getTexture("rope1"))
        freeRopePath2.setTexture(atlas.getTexture("rope2"))
    }

    override fun tick(dtMs: Long) {
        super.tick(dtMs)
        // While attached, wind and the rope anchor are updated every frame before the kite's
        // righting torque is applied.
        if (ropesAttached) {
            val scale = getLandscape().getContext().getScale()
            val jointManager = PhysicsManager.getEngine().getWorld()
            jointManager.setWind(
                getLandscapeView().getWeather().getWindSpeed(),
                50f * scale,
                0f
            )
            // update rope object position
            val ropeAnchor = getPlace().getPoint("object_l")
            val physicBody = ropeActor.getPhysicsBody()
            jointManager.setBodyPosition(
                (physicBody[0] as Number).toLong(),
                ropeAnchor.getCoords()[0],
                ropeAnchor.getCoords()[1]
            )
            // normalize the rotation to [-PI, PI) and apply a torque that drives it towards +-PI/2
            var delta = (kiteActor.getRotation() + 3.1415927f) % 6.2831855f
            if (delta < 0) {
                delta += 2 * Math.PI.toFloat()
            }
            delta -= Math.PI.toFloat()
            val torque = 90f * Math.signum(delta) * (Math.PI.toFloat() / 2 - Math.abs(delta))
            kiteActor.applyTorque(torque)

        } else if (getActionQueue().getCurrentActionClass() != RollUpAction::class) {
            val centerObj = getPlace().getPoint("center_obj")
            kiteActor.setWorldX(centerObj.getCoords()[0])
            kiteActor.setWorldY(centerObj.getCoords()[1])
            kiteActor.setWorldZ(character.getWorldZ())
            // The tilt is opposite to the facing sign: 40 degrees one way or the other depending
            // on the character's direction.
            kiteActor.setRotation(maxAngle * -Direction.toSign(character.getDirection()))
        }

        // The attached actors copy the character's color transform every frame so they take on the
        // same tint.
        for (actor in actors) {
            ColorTransformUtil.copy(character.content.requestColorTransform(), actor.content.requestColorTransform())
        }
    }

    override fun removeListeners() {
        super.removeListeners()
        // Clears the actor list after disposing, so later ticks copy colors to nothing.
        joints.clear()
        for (actor in actors) actor.dispose()
        actors.clear()
        getLandscape().releaseResources()
    }

    private fun attachRopes() {
        // Guards against a second attach adding duplicate shapes and joints.
        if (ropesAttached) return
        ropesAttached = true

        val kiteConvex = kiteActor.content as Convex
        // Gives the kite a physics shape before joints are made. Its numbers are passed through as
        // they stand.
        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val centerObject = getPlace().getPoint("object_l")

        // Kite tail tip in world space: the kite position plus the local tip point rotated by the
        // current kite rotation.
        val ropeStartAbsPos = kiteActor.getWorldPositionXY()
            .plus(kiteConvex.getPoints()[2].rotate(kiteActor.getRotation()))

        // lay the rope points evenly between the anchor and the kite
        val ropePath = ropeActor.content as Path
        val ropePoints = ropePath.getPoints()
        for (i in 0 until 15) {
            // Point 0 lands on the anchor and point 14 on the kite tip. The divisor 14 and the
            // loop of 15 must match the 15 points built in onCreate.
            ropePoints[i] = centerObject.plus(ropeStartAbsPos.minus(centerObject).times(i / 14f))
        }

        ropeActor.setVisible(true)
        val jointList =
            ropeActor.addRopeShape(
                ropePath.getLength(),
                0.1f,
                Vector2(0f, 10f),
                0f,
                true,
                true
            )
        joints.addAll(jointList)
        // Binds the kite's tail tip to the rope so the rope's physics pulls on the kite.
        kiteActor.addJointBall(
            ropeActor,
            0,
            14,
            kiteConvex.getPoints()[2],
            Vector2(0f, 0f)
        )

        val freeRopeActor1Path = freeRopeActor1.content as Path
        // Every free-rope point starts at the kite tip, and the 8 points laid out in onCreate
        // are overwritten.
        freeRopeActor1Path.getPoints().fill(ropeStartAbsPos)
        freeRopeActor1.setVisible(true)
        val jointList2 =
            freeRopeActor1.addRopeShape(
                ropePath.getLength() * 2f,
                0.1f,
                Vector2(0f, 18f),
                1.3f,
                true
            )
        joints.addAll(jointList2)
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteConvex.getPoints()[2], Vector2(0f))

        val freeRopeActor2Path = freeRopeActor2.content as Path
        freeRopeActor2Path.getPoints().fill(ropeStartAbsPos)
        freeRopeActor2.setVisible(true)
        val jointList3 =
            freeRopeActor2.addRopeShape(
                ropePath.getLength() * 2f,
                0.1f,
                Vector2(0f, 12f),
                1.3f,
                true
            )
        joints.addAll(jointList3)
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteConvex.getPoints()[2], Vector2(0f))

    }

    private fun detachRopes() {
        // Drops the joint handles, so applyJointLengthFactor does nothing from here on;
        // removeShape then takes the physics shapes off each actor.
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        ropesAttached = false
    }

    private fun applyJointLengthFactor(factor: Float) {
        // Each stored joint is cast to a Number and passed as a Long handle; a factor of 0
        // collapses the joints and 1 gives their full length.
        val jointManager = PhysicsManager.getEngine().getWorld()
        for (joint in joints) jointManager.setJointLengthFactor((joint as Number).toLong(), factor)
    }

    inner class UnrollAction : BaseAction() {
        override fun getName(): String = "unroll"

        override fun start() {
            // Ropes are attached and collapsed to factor 0 in the same step, so they start at zero
            // length and grow out from the kite.
            rollProgress = 0f
            attachRopes()
            applyJointLengthFactor(0f)
            getAnimationController().setAnimation(0, "stand", true)
        }

        override fun update(delta: Float) {
            rollProgress += delta
            // Linear ramp over 5 units: rollProgress 2 gives a factor of 0.4, and anything at or
            // past 5 clamps to 1 and ends the action.
            val t = min(max(rollProgress / 5f, 0f), 1f)
            applyJointLengthFactor(t)
            val isFinished = rollProgress >= 5
            finishIf(delta) { isFinished }
        }
    }

    inner class RollUpAction : BaseAction() {
        override fun getName(): String = "rollUp"

        override fun start() {
            rollProgress = 0f
            getAnimationController().setAnimation(0, "stand", true)
        }

        override fun update(delta: Float) {
            rollProgress += delta
            // Reverse ramp: rollProgress 2 gives 0.6. At 5 the factor reaches 0 and the ropes are
            // detached in the same update.
            val t = min(max(1f - rollProgress / 5f, 0f), 1f)
            applyJointLengthFactor(t)
            if (ropesAttached && rollProgress >= 5) detachRopes()
            val isFinished = if (ropesAttached) false else {
                val centerObj = getPlace().getPoint("center_obj")
                val targetAngle = maxAngle * -Direction.toSign(character.getDirection())
                // Exponential ease toward "center_obj". With delta 0.1, f ≈ 0.670, so a 100-unit
                // offset shrinks to about 67 in that update.
                val f = exp((-4f * delta).toDouble()).toFloat()
                kiteActor.setWorldX(centerObj.getCoords()[0] + (kiteActor.getWorldX() - centerObj.getCoords()[0]) * f)
                kiteActor.setWorldY(centerObj.getCoords()[1] + (kiteActor.getWorldY() - centerObj.getCoords()[1]) * f)
                kiteActor.setRotation(MathUtil.interpolate(targetAngle, kiteActor.getRotation(), f))
                // Finishes only once the kite is within 1 unit of the target in x and y and its
                // rotation magnitude is under 1.
                abs(kiteActor.getWorldX() - centerObj.getCoords()[0]) < 1 && abs(kiteActor.getWorldY() - centerObj.getCoords()[1]) < 1 && abs(kiteActor.getRotation() - 0) < 1
            }
            finishIf(delta) { isFinished }
        }
    }

    inner class ShowKiteAction : BaseAction() {
        override fun getName(): String = "showKite"

        override fun start() {
            // Only makes the kite visible and finishes in the same call. Ropes stay hidden until
            // UnrollAction attaches them.
            kiteActor.setVisible(true)
            finish()
        }
    }
}
