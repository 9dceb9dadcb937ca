package app.util

import kotlin.random.Random

/** Its own seeded random numbers, the same run after run. */
class RandomRange(seed: Int) {
    private val random = Random(seed)

    /** From 0 up to, not including, n. */
    fun next(n: Int): Int = random.nextInt(n)
}
