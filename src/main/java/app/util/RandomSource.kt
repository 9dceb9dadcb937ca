package app.util

import kotlin.random.Random

/** The project's own random source; --seed seeds it. */
object RandomSource {
    var generator: Random = Random.Default
        private set

    /** The seed given, 0 when none. */
    var seedValue = 0L
        private set

    fun seed(seed: Long) {
        generator = Random(seed)
        seedValue = seed
    }

    fun nextInt(until: Int): Int = generator.nextInt(until)

    /** From `from` up to, not including, `until`. */
    fun nextInt(from: Int, until: Int): Int = generator.nextInt(from, until)

    fun nextIntBetween(from: Int, until: Int): Int = nextInt(from, until)

    fun nextFloat(): Float = generator.nextFloat()

    fun nextBoolean(): Boolean = generator.nextBoolean()
}
