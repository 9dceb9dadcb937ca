package rs.lib.mp.pixi

import rs.core.task.TaskEvent

/** Stand-in for a signal: its listeners are called with each dispatched value. */
class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    fun dispatch(value: T) = listeners.toList().forEach { it(value) }
}

/** An atlas of the placeholder art: blank textures by name. */
class TextureAtlas(private val names: Set<String>) {
    fun getTexture(name: String): Texture = Texture(name).also { require(name in names) { "no texture $name" } }
}

/**
 * Stand-in for the maker's atlas loader: start() reads the placeholder atlas (the texture names in
 * the resource path + ".atlas") and then fires onFinishSignal.
 */
class TextureAtlasLoadTask(renderer: Renderer, private val path: String, scale: Int) {
    val onFinishSignal = Signal<TaskEvent>()
    private var atlas: TextureAtlas? = null

    fun start() {
        val names = checkNotNull(javaClass.getResourceAsStream("$path.atlas")) { "no atlas $path" }
            .bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        atlas = TextureAtlas(names.toSet())
        onFinishSignal.dispatch(TaskEvent(this))
    }

    fun getAtlas(): TextureAtlas = checkNotNull(atlas) { "$path is not loaded" }
}
