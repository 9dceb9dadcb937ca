package rs.core.task

/** Stand-in for the maker's task event: the task that finished. */
class TaskEvent(val task: Any)
