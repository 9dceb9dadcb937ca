package app.farm

/** The season: summer, autumn, winter, spring or naked (bare trees). */
class SeasonInfo(private val id: String) {
    fun seasonId(): String = id
}

/** The light: daylight by the hour, dimmed with the distance from the viewer. */
class Light(private val hour: () -> Double) {
    fun applyLight(transform: FloatArray, distanceMeters: Float, kind: String) {
        val day = kotlin.math.sin(Math.PI * (hour() - 6) / 12).coerceIn(0.2, 1.0).toFloat()
        val fog = (1f - 0.01f * distanceMeters).coerceIn(0.5f, 1f) * if (kind == "ground") 0.9f else 1f
        for (i in 0..2) transform[i] *= day * fog
    }
}

/** The view onto the village: its width and height, from world x 0. */
class Viewport(private val width: Float, private val height: Float) {
    val x: Viewport get() = this
    val size: Viewport get() = this

    fun getWidth(): Float = width

    fun getHeight(): Float = height

    fun getViewport(): Viewport = this
}

/** A walk path through numbered spots. */
class SpotPath(val spots: List<Int>)

/** The sled: a skeleton actor that joins the landscape when it has loaded. */
class SledActor(context: LandscapeContext) : app.spine.SpineActor(context)
