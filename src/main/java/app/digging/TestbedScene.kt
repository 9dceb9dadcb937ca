/*
 * A looped scene in mode 1 whose start only sets exit point 2 and queues a leave action;
 * chooseNextAction adds nothing. onCreate builds a hidden "firewood" spine actor from the grandpa
 * atlas and skeleton directories. When it loads, the actor is added to the landscape content
 * unless the landscape is already disposed.
 */
package app.digging

import app.farm.Mood
import app.spine.SpineActor

class TestbedScene(actor: SpineActor, mood: Mood) : BaseScenario("grandpa_testbed", actor) {

    init {
        setMode(1)
        setLooped(true)
    }

    private var stage = 1

    private fun addToScene(child: SpineActor, loadedActor: SpineActor) {
        val root = getLandscape()
        // The disposal check keeps a late load from adding the child to a disposed landscape.
        if (!root.isDisposed) root.getContent().addChild(child)
    }

    fun playNextSequence() {
        setExitPoint(2)
        addAction(createLeaveAction())
    }

    override fun tick(timeMs: Long) {
        super.tick(timeMs)
    }

    override fun startScene() {
        initActor()
        playNextSequence()
    }

    override fun chooseNextAction() {
    }

    override fun onCreate() {
        super.onCreate()
        val fw = SpineActor(getContext())
        fw.setVisible(false)
        fw.setName("firewood")
        fw.setAtlasDir("grandpa")
        fw.setSkeletonDir("grandpa")
        fw.setSkeletonFiles(arrayOf("firewood.skel"))
        fw.setDefaultAnimation("animation")
        fw.setScale(1f)

        fw.onLoaded { addToScene(fw, it) }
    }

    companion object {
    }
}
