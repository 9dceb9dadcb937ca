package app.engine

/** The engine's name for a script. */
typealias EngineEvent = app.farm.ActorSpawnEvent
