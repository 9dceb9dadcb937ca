package app.graphics

import app.math.Tint

/** Colour transforms: rgba multipliers, then rgba offsets. */
object ColorMath {
    fun alphaTransform(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    fun copy(transform: FloatArray): FloatArray = transform.copyOf()

    /** Copies the source transform into the target one. */
    fun copy(source: FloatArray, target: FloatArray) = source.copyInto(target)

    /** The transform with its multipliers scaled by the tint. */
    fun multiply(transform: FloatArray, tint: Tint): FloatArray =
        FloatArray(transform.size) { if (it < 4) transform[it] * tint.values[it] else transform[it] }
}

/** A transform that keeps the colours and sets the alpha. */
fun createColorTransform(alpha: Float): FloatArray = ColorMath.alphaTransform(alpha)

/** Periodic curves over time. */
object Interpolation {
    /** A sine between 1 - amplitude and 1 over the period, in seconds. */
    fun wave(t: Float, period: Float, amplitude: Float): Float =
        1f - amplitude * (0.5f + 0.5f * kotlin.math.sin(2 * Math.PI * t / period).toFloat())
}
