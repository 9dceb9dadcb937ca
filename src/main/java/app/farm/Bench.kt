package app.farm

import rs.lib.mp.gl.actor.DisplayObject

/** The bench by spot 34: each person has a seat, an x offset from the spot. */
class Bench(private val seats: Map<ActorKind, Float>) : DisplayObject() {
    init {
        name = "bench"
    }

    fun getSeatX(actor: DisplayObject): Float = seats[(actor as? app.follow.Person)?.getKind()] ?: 0f

    fun positionFor(actor: DisplayObject): Float = getSeatX(actor)
}

/** The hens; they come running when grandpa feeds them. */
class Chickens(private val village: VillageLifePart) : DisplayObject() {
    var spawned = 0
        private set

    init {
        name = "chickens"
    }

    fun spawn(spot: Int) {
        spawned++
        app.core.Trace.log(name, "spawned at spot $spot ${village.spot(spot)}")
    }
}
