/*
 * Keeps a display node's state in plain fields behind getters and setters; addChild first unlinks
 * the child from its old parent, and dispose runs only once, unlinking the node from its parent.
 */
package rs.lib.mp.gl.actor;

import app.core.Trace;
import app.math.Vector2;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's display-list node: no renderer behind it, only the data a scene reads and
 * writes (name, world position, facing, scale, visibility, alpha, parent and children, pseudo-Z).
 * Showing and hiding a named object is written to the trace.
 */
public class DisplayObject {
    private String name = "";
    private float worldX, worldY, worldZ;
    private int direction = 1;
    private float scale = 1f;
    private boolean visible = true;
    private float alpha = 1f;
    private float rotation;
    private float pseudoZ = Float.NaN;
    private boolean disposed;
    private DisplayObject parent;
    private final List<DisplayObject> children = new ArrayList<>();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public float getWorldX() { return worldX; }

    public void setWorldX(float x) { worldX = x; }

    public float getWorldY() { return worldY; }

    public void setWorldY(float y) { worldY = y; }

    public float getWorldZ() { return worldZ; }

    public void setWorldZ(float z) { worldZ = z; }

    public Vector2 getWorldPositionXZ() { return new Vector2(worldX, worldZ); }

    public void setWorldPositionXZ(Vector2 p) { worldX = p.getData()[0]; worldZ = p.getData()[1]; }

    public Vector2 getWorldPositionXY() { return new Vector2(worldX, worldY); }

    public Vector2 getWorldPosition() { return getWorldPositionXZ(); }

    public void setWorldPosition(Vector2 p) { setWorldPositionXZ(p); }

    /** The viewport starts at world x 0, so a screen x is a world x. */
    public void setScreenX(float x) { worldX = x; }

    /** 1 faces right (+x), 2 faces left (-x). */
    public int getDirection() { return direction; }

    public void setDirection(int direction) { this.direction = direction; }

    public float getScale() { return scale; }

    public void setScale(float scale) { this.scale = scale; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) {
        if (visible != this.visible && !name.isEmpty()) Trace.log(name, visible ? "shown" : "hidden");
        this.visible = visible;
    }

    public float getAlpha() { return alpha; }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public float getRotation() { return rotation; }

    public void setRotation(float rotation) { this.rotation = rotation; }

    public float getPseudoZ() { return pseudoZ; }

    public void setPseudoZ(float pseudoZ) {
        if (Float.compare(pseudoZ, this.pseudoZ) != 0 && !name.isEmpty()) Trace.log(name, "pseudo-Z " + pseudoZ);
        this.pseudoZ = pseudoZ;
    }

    public DisplayObject getParent() { return parent; }

    public DisplayObject requireParent() {
        if (parent == null) throw new IllegalStateException(name + " has no parent");
        return parent;
    }

    public List<DisplayObject> getChildren() { return children; }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        child.parent = this;
        children.add(child);
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public DisplayObject getChildByName(String childName) {
        for (DisplayObject c : children) if (c.name.equals(childName)) return c;
        return null;
    }

    public boolean isDisposed() { return disposed; }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        if (parent != null) parent.removeChild(this);
        if (!name.isEmpty()) Trace.log(name, "disposed");
    }

    @Override
    public String toString() { return name; }
}
