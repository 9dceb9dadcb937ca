package app.core

/** The platform's clock: the wall clock in milliseconds. */
object Platform {
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
