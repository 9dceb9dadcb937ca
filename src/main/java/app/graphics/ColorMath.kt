package app.graphics

/** Colour transforms: rgba multipliers, then rgba offsets. */
object ColorMath {
    fun alphaTransform(alpha: Float): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
}
