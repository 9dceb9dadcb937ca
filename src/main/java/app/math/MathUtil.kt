package app.math

object MathUtil {
    /** From b toward a: f = 1 keeps b, f = 0 gives a. */
    fun interpolate(a: Float, b: Float, f: Float): Float = a + (b - a) * f
}
