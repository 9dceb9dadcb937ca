package app.math

/** A colour with alpha, each 0 to 1. */
class Tint(r: Float, g: Float, b: Float, a: Float) {
    val values = floatArrayOf(r, g, b, a)
}

/** Easing curves. */
object Easing {
    /** How far t has come from start to end, 0 to 1. */
    fun ratio(t: Float, end: Float, start: Float): Float = ((t - start) / (end - start)).coerceIn(0f, 1f)

    /** 0 outside [from, to], rising to 1 in the middle and falling back. */
    fun bell(from: Float, to: Float, t: Float): Float {
        if (t <= from || t >= to) return 0f
        return kotlin.math.sin(Math.PI * (t - from) / (to - from)).toFloat()
    }
}
