package rs.lib.mp.pixi

import app.math.Vector2
import rs.lib.mp.gl.actor.DisplayObject

/** Stand-in for the maker's mesh factory: it builds no meshes. */
class MeshFactory

/** Stand-in for the maker's texture manager: it holds no pixels. */
class TextureManager

/** Stand-in for the maker's stage graphics. */
class Graphics {
    private val meshFactory = MeshFactory()

    fun getMeshFactory(): MeshFactory = meshFactory
}

/** A named texture of the placeholder art: blank. */
class Texture(val name: String)

/**
 * Stand-in for the maker's drawn shapes: colour, texture and colour transform kept as data,
 * nothing drawn.
 */
abstract class Shape : DisplayObject() {
    private var color = 0xFFFFFF
    private var texture: Texture? = null
    private val colorTransform = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun setColor(color: Int) {
        this.color = color
    }

    fun setTexture(texture: Texture) {
        this.texture = texture
    }

    fun getTexture(): Texture? = texture

    /** The live colour transform. */
    fun requestColorTransform(): FloatArray = colorTransform
}

/** Stand-in for a convex polygon mesh: its points and texture coordinates. */
class Convex : Shape() {
    private var points = arrayOf<Vector2>()
    private var uvs = arrayOf<Vector2>()

    fun setPoints(points: Array<Vector2>) {
        this.points = points
    }

    fun getPoints(): Array<Vector2> = points

    fun setUvs(uvs: Array<Vector2>) {
        this.uvs = uvs
    }
}

/**
 * Stand-in for a textured line mesh through points (kept live: the physics writes them), with a
 * thickness and subdivisions; its length is measured from the points as they are.
 */
class Path(meshFactory: MeshFactory, textureManager: TextureManager, val tiled: Boolean = false) : Shape() {
    private var points = arrayOf<Vector2>()
    private var thickness = 1f
    private var subdivisions = 1

    fun setPoints(points: Array<Vector2>) {
        this.points = points
    }

    fun getPoints(): Array<Vector2> = points

    fun setThickness(t: Float) {
        thickness = t
    }

    fun setSubdivisions(n: Int) {
        subdivisions = n
    }

    fun getLength(): Float = points.toList().zipWithNext { a, b -> b.minus(a).length() }.sum()
}
