package app.farm

import app.events.EventBus

/** The root of the script chain; ActorSpawnEvent is the script every scene and activity extends. */
abstract class ActorScript {
    /** A sticky state posted on the event bus; it stands until it is cleared. */
    class Named(name: String) : EventBus.EventData(name, null, sticky = true)
}
