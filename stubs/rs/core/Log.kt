package rs.core

import app.core.Trace

/** Stand-in for the maker's debug log: a line in the trace. */
fun p(message: String) = Trace.log("debug", message)
