package rs.lib.mp.pixi

import app.math.Vector2

/** Stand-in for the maker's stage: the screen shows the world from x 0, so a screen point is the same world point. */
class Stage {
    private val graphics = Graphics()
    private val textureManager = TextureManager()

    fun globalToLocal(p: Vector2): Vector2 = p.copy()

    fun getGraphics(): Graphics = graphics

    fun getTextureManager(): TextureManager = textureManager
}
