package app.log

import app.core.Trace

/** Diagnostic context, written to the trace as it is put. */
object Log {
    val values = LinkedHashMap<String, String>()

    fun putValue(key: String, value: String) {
        values[key] = value
        Trace.log("log", "$key=$value")
    }
}
