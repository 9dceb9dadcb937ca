package app

import app.core.Trace
import org.junit.jupiter.api.Assertions.assertTrue

/** Reads the run's trace. */
object TraceLines {
    fun count(text: String): Int = Trace.lines.count { text in it }

    fun has(text: String): Boolean = count(text) > 0

    /** The second of the first line holding the text after the given line index, or NaN. */
    fun time(text: String, after: Int = -1): Double =
        Trace.lines.drop(after + 1).firstOrNull { text in it }?.trim()?.substringBefore(' ')?.toDouble() ?: Double.NaN

    /** Asserts that the texts appear in this order, each after the one before it; returns the last index. */
    fun inOrder(vararg texts: String): Int {
        var at = -1
        for (t in texts) {
            val i = Trace.lines.drop(at + 1).indexOfFirst { t in it }
            assertTrue(i >= 0, "'$t' after line $at in\n${Trace.lines.joinToString("\n")}")
            at += i + 1
        }
        return at
    }
}
