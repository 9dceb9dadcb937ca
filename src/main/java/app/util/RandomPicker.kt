package app.util

/** Uniform picks from the project's random source. */
object RandomPicker {
    fun <T> pickOrNull(items: Array<T>): T? = if (items.isEmpty()) null else items[RandomSource.generator.nextInt(items.size)]
}
