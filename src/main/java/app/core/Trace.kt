package app.core

import java.util.Locale

/**
 * The run's trace: one line per thing that happens, prefixed by the village clock in seconds.
 * Lines are kept for the tests and printed when an output is set.
 */
object Trace {
    /** The village clock in milliseconds, advanced by the frame loop. */
    @JvmStatic
    var timeMs: Long = 0

    val lines = ArrayList<String>()

    var out: java.io.PrintStream? = null

    @JvmStatic
    fun log(who: String, what: String) {
        val line = String.format(Locale.ROOT, "%7.2f %s: %s", timeMs / 1000.0, who, what)
        lines.add(line)
        out?.println(line)
    }

    fun reset() {
        timeMs = 0
        lines.clear()
    }
}
