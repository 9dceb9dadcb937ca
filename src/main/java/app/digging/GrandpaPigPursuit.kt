/*
 * Runs a pig chase across the screen. The scenario actor enters at a random side and runs; each
 * tick a separate pig actor from the village is made visible, matched to the actor's direction and
 * position, and moved 200 units to one side depending on phase. Pig sounds play at random
 * intervals. The queue holds a run, a delay taken from the chosen frame ids and, from
 * chooseNextAction, an exit; removeListeners only hides the pig.
 */
package app.digging

import app.spine.SpineActor
import app.util.RandomSource
import app.actions.AnimWalk
import app.actions.DelayAction
import app.actions.ExitAction
import app.core.Direction
import app.util.RandomRange
import app.math.Vector2

class GrandpaPigPursuit(actor: SpineActor) : BaseScenario("grandpa_pig_pursuit", actor) {

    companion object

    private var nextSoundTime = 0f
    /**
     * Chosen once, at random, between the village's first and second frame id lists; init and
     * startScene both read it.
     */
    private val frameIds: List<Int> by lazy { computeFrameIds() }
    private val random = RandomRange(2)

    init {
        val walker = village().getPathWalkerResult()
        setDirectionalPath(walker.next(frameIds))
        // This -30 offset is added to the projected ground Z in startScene.
        spineLayout().get()[1] = -30f
    }

    private fun getSpineActor(): SpineActor = village().getPig()

    private fun computeFrameIds(): List<Int> =
        if (randomSource().nextBoolean()) village().getFirstFrameIds()
        else village().getSecondFrameIds()

    private fun playRun(unused: SpineActor) {
        getSpineActor().getSpineObject().setAnimation(0, "run", true)
    }

    override fun removeListeners() {
        getSpineActor().setVisible(false)
    }

    override fun startScene() {
        prepareStart()
        addAction(AnimWalk("run"))
        // nextInt(2) of 0 gives -1 and 1 gives +1.
        val sign = randomSource().nextInt(2) * 2 - 1

        // A +1 run starts at screen x 0 and a -1 run at the viewport width.
        val spawnX = if (sign > 0) 0f else spawnBounds().getViewport().x.getWidth()
        val spawnGlobal = Vector2(spawnX, 0f)

        var i = 0
        while (i < 5) {
            val worldXZ = displayObject.getWorldPositionXZ()
            displayObject.setWorldZ(projection().project(worldXZ).get()[1] + spineLayout().get()[1])
            displayObject.setScreenX(stage().globalToLocal(spawnGlobal).get()[0])
            i++
        }
        // The actor is then moved 240 units back from its direction of travel, for example 240
        // lower in x when sign is +1.
        displayObject.setWorldX(displayObject.getWorldX() - sign * 240f)
        setMoveSpeed(Direction.SignKind.fromSign(sign))
        // A +1 run waits for the last frame id and a -1 run for the first.
        addAction(DelayAction(if (sign > 0) frameIds.last() else frameIds.first()))
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (elapsed() > nextSoundTime) {
            val pigNum = random.next(5) + 1
            soundPlayer().playSound("pig$pigNum.ogg")
            nextSoundTime = elapsed() + RandomSource.generator.nextInt(1, 4).toFloat()
        }
        // Shown every tick; only removeListeners() hides it again.
        getSpineActor().setVisible(true)
        getSpineActor().setDirection(displayObject.getDirection())
        getSpineActor().setWorldPosition(displayObject.getWorldPosition())
        // Phase 2 puts the pig 200 units ahead in x; every other phase puts it 200 units behind.
        if (getPhase() == 2) {
            getSpineActor().setWorldX(getSpineActor().getWorldX() + 200f)
        } else {
            getSpineActor().setWorldX(getSpineActor().getWorldX() - 200f)
        }
    }

    override fun chooseNextAction() {
        addAction(ExitAction())
    }

    override fun registerListeners() {
        super.registerListeners()
        getSpineActor().onReady { a -> playRun(a) }
    }
}
