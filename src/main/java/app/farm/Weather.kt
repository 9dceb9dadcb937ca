package app.farm

import app.events.EventBus

/** The weather: rain from the first "rain" event on, the coldness (0 warm to 1 freezing), the wind. */
class Weather(bus: EventBus) : EventBus.EventListener<EventBus.EventData> {
    private var raining = false
    var cold = 0f
    var wind = 3f

    init {
        bus.subscribe("rain", this)
    }

    override fun onEvent(value: EventBus.EventData) {
        raining = true
    }

    fun isRaining(): Boolean = raining

    fun getColdness(): Float = cold

    fun getWindSpeed(): Float = wind
}

/** Where grandpa is (indoors while hidden at home) and how far the village has come (level 0 to 1, stage 1 or 2). */
class Location(private val actor: rs.lib.mp.gl.actor.DisplayObject, private val level: Float) {
    fun isIndoors(): Boolean = !actor.isVisible

    fun isEnabled(): Boolean = isIndoors()

    fun getLevel(): Float = level

    fun getStage(): Int = if (level < 0.5f) 1 else 2
}

/** How an actor feels. */
enum class Mood { CALM }
