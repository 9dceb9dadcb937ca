package app.actions

import app.digging.Grandpa

/**
 * The actor's way home (its "<name>_home" point, grandpa's door), in and out of sight; with auto
 * finish its script ends there.
 */
class ReturnHome : BaseAction() {
    private var autoFinish = true
    private var way: Grandpa.HomeInState? = null

    fun setAutoFinish(b: Boolean) {
        autoFinish = b
    }

    override fun getName(): String = "return home"

    override fun start() {
        val village = actor.landscape.villageModel
        val home = village.pointOrNull("${actor.name}_home") ?: village.point("home")
        way = Grandpa.HomeInState(home).also { it.bind(script()); it.start() }
    }

    override fun update(dt: Float) {
        val w = checkNotNull(way)
        w.update(dt)
        if (!w.isComplete()) return
        finish()
        if (autoFinish) script().finish()
    }
}

/** Turns the actor's own turning on or off. */
class BoolSetting(private val value: Boolean) : BaseAction() {
    override fun getName(): String = "turning ${if (value) "on" else "off"}"

    override fun start() {
        actor.motion.setTurnEnabled(value)
        finish()
    }
}
