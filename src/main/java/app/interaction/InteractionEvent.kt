package app.interaction

/** A script that asks another for an interaction. */
interface InteractionEvent
