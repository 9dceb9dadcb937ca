package app.util

object CollectionUtils {
    fun <T> listOf(vararg items: T): List<T> = items.toList()
}

/** A pair of values; as a pick's entry, the weight comes first. */
typealias WeightedPair<A, B> = Pair<A, B>
