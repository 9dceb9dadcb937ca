package app.core

/** Facing codes: 1 right (+x), 2 left (-x), 3 up, 4 down. */
object Direction {
    const val RIGHT = 1
    const val LEFT = 2
    const val UP = 3
    const val DOWN = 4

    /** The way a signed value points. */
    enum class SignKind(val direction: Int) {
        POSITIVE(RIGHT), NEGATIVE(LEFT);

        companion object {
            fun fromSign(sign: Int): SignKind = if (sign >= 0) POSITIVE else NEGATIVE
        }
    }

    /** The x sign of a facing: +1 right, -1 left, 0 up or down. */
    fun xSign(d: Int): Int = when (d) {
        RIGHT -> 1
        LEFT -> -1
        else -> 0
    }

    fun sign(d: Int): Int = xSign(d)

    fun toSign(d: Int): Int = xSign(d)

    fun factor(d: Int): Int = xSign(d)

    /** The facing a code gives: right and left as they are, anything else right. */
    fun toFacing(d: Int): Int = if (d == LEFT) LEFT else RIGHT

    fun flip(d: Int): Int = opposite(d)

    /** The other way: right and left, up and down swap. */
    fun opposite(d: Int): Int = when (d) {
        RIGHT -> LEFT
        LEFT -> RIGHT
        UP -> DOWN
        DOWN -> UP
        else -> d
    }

    fun isVertical(d: Int): Boolean = d == UP || d == DOWN

    fun nameOf(d: Int): String = when (d) {
        RIGHT -> "right"
        LEFT -> "left"
        UP -> "up"
        DOWN -> "down"
        else -> "direction $d"
    }
}
