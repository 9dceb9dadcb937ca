package app.farm

/** How a follow goes: looping keeps up with the one followed until they stop. */
class DefaultSettings {
    var looping = false
        private set

    fun setLooping(b: Boolean) {
        looping = b
    }

    fun setRepeat(b: Boolean) = setLooping(b)

    fun setEnabled(b: Boolean) = setLooping(b)
}
