package app.actions

import app.core.Trace
import app.farm.ActorSpawnEvent
import kotlin.reflect.KClass

/** A script's actions, run one after the other: each starts when the one before it is complete. */
class ActionQueue(private val script: ActorSpawnEvent) {
    private val pending = ArrayDeque<BaseAction>()
    private var current: BaseAction? = null
    private val held = ArrayList<BaseAction>()

    fun enqueue(action: BaseAction) {
        pending.addLast(action)
    }

    /** Queues the action ahead of the others: it runs next. */
    fun enqueueNext(action: BaseAction) {
        pending.addFirst(action)
    }

    fun isEmpty(): Boolean = current == null && pending.isEmpty()

    fun current(): BaseAction? = current

    fun currentState(): KClass<*>? = current?.let { it::class }

    /** The current action at [0] (null when there is none), then the queued ones. */
    fun actions(): Array<BaseAction?> = arrayOf(current, *pending.toTypedArray())

    /** Drops the queued actions, held back ones too; the current one plays on. */
    fun clear() {
        pending.clear()
        held.clear()
    }

    fun clearActions() = clear()

    /** Holds back what is queued: what is queued from now on runs first, until release. */
    fun holdBack() {
        held.addAll(pending)
        pending.clear()
    }

    /** What was held back follows what is queued now. */
    fun release() {
        pending.addAll(held)
        held.clear()
    }

    fun getCurrentActionClass(): KClass<*>? = currentState()

    /** Drops the queued actions that match; the current one plays on. */
    fun removeIf(predicate: (BaseAction) -> Boolean) {
        pending.removeAll(predicate)
    }

    fun removeWhere(predicate: (BaseAction) -> Boolean) = removeIf(predicate)

    fun removeMatching(predicate: (BaseAction) -> Boolean) = removeIf(predicate)

    /** Drops everything, the current action too. */
    fun drop() {
        clear()
        current = null
    }

    /** Updates the current action, then starts the next ones until one stays running. */
    fun step(dt: Float, update: Boolean = true) {
        current?.let {
            if (update && !it.isComplete()) {
                it.update(dt)
                it.stepped()
            }
        }
        while (true) {
            val c = current
            if (c != null && !c.isComplete()) return
            if (c != null) c.ended()
            current = null
            if (!script.isRunning) return
            val next = pending.removeFirstOrNull() ?: return
            current = next
            next.bind(script)
            Trace.log(script.actor.name, next.getName())
            script.onReset(next)
            next.start()
        }
    }
}
