package app.math;

/**
 * A 2D vector: x at [0], y or z at [1]. A Java bean, so Kotlin reads {@code data} both as a property
 * and through getData(); the other array accessors are the names the scenes call it by.
 */
public class Vector2 {
    private final float[] data;

    public Vector2(float x, float y) { data = new float[] {x, y}; }

    public Vector2(float v) { this(v, v); }

    public Vector2(Number x, Number y) { this(x.floatValue(), y.floatValue()); }

    public Vector2(Vector2 other) { this(other.data[0], other.data[1]); }

    /** The live backing array. */
    public float[] getData() { return data; }

    public float[] getCoords() { return data; }

    public float[] components() { return data; }

    public float[] coords() { return data; }

    public float[] toArray() { return data; }

    public float[] get() { return data; }

    public float getX() { return data[0]; }

    public float getY() { return data[1]; }

    public Vector2 copy() { return new Vector2(this); }

    public Vector2 plus(Vector2 o) { return new Vector2(data[0] + o.data[0], data[1] + o.data[1]); }

    public Vector2 minus(Vector2 o) { return new Vector2(data[0] - o.data[0], data[1] - o.data[1]); }

    public Vector2 sub(Vector2 o) { return minus(o); }

    public Vector2 subtract(Vector2 o) { return minus(o); }

    public Vector2 times(float f) { return new Vector2(data[0] * f, data[1] * f); }

    public Vector2 scale(float f) { return times(f); }

    /** Rotated by the angle in degrees, as skeleton attachments take it. */
    public Vector2 rotate(float degrees) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        return new Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c);
    }

    public float length() { return (float) Math.hypot(data[0], data[1]); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector2 && ((Vector2) o).data[0] == data[0] && ((Vector2) o).data[1] == data[1];
    }

    @Override
    public int hashCode() { return Float.hashCode(data[0]) * 31 + Float.hashCode(data[1]); }

    @Override
    public String toString() { return String.format(java.util.Locale.ROOT, "(%.1f, %.1f)", data[0], data[1]); }
}
