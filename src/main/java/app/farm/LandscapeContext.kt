package app.farm

/** What actors and scenes reach the landscape through. */
class LandscapeContext(private val landscape: VillageLandscape) {
    fun landscape(): VillageLandscape = landscape

    val model: VillageLifePart get() = landscape.villageModel

    fun getView(): Viewport = model.viewport

    fun getLight(): Light = landscape.light

    /** World units to the screen's pixels. */
    fun getScale(): Float = 1f
}
