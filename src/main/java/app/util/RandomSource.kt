package app.util

import kotlin.random.Random

/** The project's own random source; --seed seeds it. */
object RandomSource {
    var generator: Random = Random.Default
        private set

    fun seed(seed: Long) {
        generator = Random(seed)
    }
}
