package app.events

import app.core.Trace
import app.farm.ActorRef
import app.farm.ActorSpawnEvent

/**
 * The village's events, delivered at once to the listeners of their type and to those of every
 * type. A sticky event also stands as a state until it is removed.
 */
class EventBus {
    /** An event: its type, the script that sent it, a value, and the actor it is about. */
    open class EventData(
        @get:JvmName("typeName") val type: String,
        @get:JvmName("senderScript") val sender: ActorSpawnEvent? = null,
        private val value: Int = 0,
        val sticky: Boolean = false,
        val broadcast: Boolean = false,
        val target: ActorRef? = sender,
    ) {
        constructor(type: String, sender: ActorSpawnEvent?, target: ActorRef?) : this(type, sender, 0, target = target)

        val name: String get() = type

        fun getType(): String = type

        fun type(): String = type

        fun getSender(): ActorSpawnEvent? = sender

        fun getValue(): Int = value

        override fun toString(): String =
            type + (if (value != 0) " $value" else "") + (target?.let { " about ${it.displayObject.name}" } ?: "")
    }

    /** Takes the events it is subscribed to. */
    interface EventListener<T> {
        fun onEvent(value: T)
    }

    private val byType = LinkedHashMap<String, MutableList<EventListener<*>>>()
    private val all = ArrayList<EventListener<*>>()
    private val sticky = LinkedHashMap<String, EventData>()

    fun subscribe(type: String, listener: EventListener<*>) {
        byType.getOrPut(type) { ArrayList() }.add(listener)
    }

    fun addListener(type: String, listener: EventListener<*>) = subscribe(type, listener)

    /** Subscribes to every type. */
    fun subscribe(listener: EventListener<*>) {
        all.add(listener)
    }

    fun register(listener: EventListener<*>) = subscribe(listener)

    fun unsubscribe(listener: EventListener<*>) {
        all.remove(listener)
        byType.values.forEach { it.remove(listener) }
    }

    fun removeListener(listener: EventListener<*>) = unsubscribe(listener)

    /** Removes the standing event of the type. */
    fun removeSticky(type: String) {
        if (sticky.remove(type) != null) Trace.log("events", "$type cleared")
    }

    fun unsubscribe(type: String) = removeSticky(type)

    fun clearState(type: String) = removeSticky(type)

    fun remove(type: String) = removeSticky(type)

    fun hasState(type: String): Boolean = type in sticky

    @Suppress("UNCHECKED_CAST")
    fun post(event: EventData) {
        Trace.log("events", event.toString() + if (event.sticky) " (stands)" else "")
        if (event.sticky) sticky[event.type] = event
        val listeners = (byType[event.type].orEmpty() + all).distinct()
        listeners.forEach { (it as EventListener<Any?>).onEvent(event) }
    }

    fun publish(event: EventData) = post(event)
}
