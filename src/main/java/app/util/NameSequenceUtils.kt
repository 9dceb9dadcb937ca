package app.util

/** Numbered clip names: prefix + start, prefix + (start + 1), ... */
object NameSequenceUtils {
    fun numbered(prefix: String, count: Int, start: Int): Array<String> = Array(count) { "$prefix${start + it}" }

    object NameSequenceBuilder {
        fun build(prefix: String, count: Int, start: Int): Array<String> = numbered(prefix, count, start)
    }
}
