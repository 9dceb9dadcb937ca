package app.farm

/** What actors and scenes reach the landscape through. */
class LandscapeContext(private val landscape: VillageLandscape) {
    fun landscape(): VillageLandscape = landscape
}
