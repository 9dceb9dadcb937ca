package app.math;

/** A 3D vector over a live array; a body's velocity (x, y, z) is one. */
public class Vector3 {
    private final float[] data;

    public Vector3(float x, float y, float z) { data = new float[] {x, y, z}; }

    public float[] getData() { return data; }

    public float[] components() { return data; }

    public void set(float x, float y, float z) { data[0] = x; data[1] = y; data[2] = z; }
}
