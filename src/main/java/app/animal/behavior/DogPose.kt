package app.animal.behavior

/** The dog's name for the animals' posture. */
typealias DogPose = app.posture.Posture
