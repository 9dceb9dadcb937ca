package app.farm

/** Who a person is. */
enum class ActorKind { GRANDPA, GRANDMA }
