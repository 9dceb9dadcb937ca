package rs.core

import app.core.Trace

/** Stand-in for the maker's debug log: a line in the trace. */
fun p(message: String) = Trace.log("debug", message)

/** Stand-in for the maker's error log: the line in the trace; returns the message. */
fun severe(message: String): String = message.also { Trace.log("severe", it) }
