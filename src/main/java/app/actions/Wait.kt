package app.actions

/** Holds for the given milliseconds. */
open class Wait(private var ms: Int) : BaseAction() {
    private var left = 0f

    fun setDuration(seconds: Float) {
        ms = (seconds * 1000).toInt()
    }

    override fun getName(): String = "wait $ms ms"

    override fun start() {
        left = ms / 1000f
    }

    override fun update(dt: Float) {
        left -= dt
        if (left <= 0f) finish()
    }
}

/** Holds for the given seconds. */
class WaitAction(seconds: Int = 1) : Wait(seconds * 1000)
