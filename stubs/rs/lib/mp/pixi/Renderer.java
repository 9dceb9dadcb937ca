package rs.lib.mp.pixi;

/** Stand-in for the maker's renderer: the handle that sprites and textures are made with; it draws nothing. */
public class Renderer {
}
