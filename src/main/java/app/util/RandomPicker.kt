/*
 * Picks items uniformly with RandomSource, so seeded runs repeat; pickOrNull returns null on an
 * empty array, and pick throws.
 */
package app.util

/** Uniform picks from the project's random source. */
object RandomPicker {
    fun <T> pickOrNull(items: Array<T>): T? = if (items.isEmpty()) null else items[RandomSource.nextInt(items.size)]

    fun <T> pick(items: Array<T>): T = checkNotNull(pickOrNull(items)) { "nothing to pick from" }

    fun <T> pick(items: List<T>): T = items[RandomSource.nextInt(items.size)]
}
