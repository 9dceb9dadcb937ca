package app.spine

/** A request to play a clip on a track; with add it is queued after the track's current clip. */
class AnimationConfig(
    val animationName: String,
    val isLoop: Boolean = false,
    val bindPose: Boolean = false,
    val forceRestart: Boolean = false,
    val timeScale: Float = 1f,
    val add: Boolean = false,
) {
    val name: String get() = animationName
}
