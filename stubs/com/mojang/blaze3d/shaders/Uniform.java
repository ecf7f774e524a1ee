// Stand-in for Blaze3D (written from this mod's callers): a shader uniform's values; with no GL context, upload sends nothing.
package com.mojang.blaze3d.shaders;

import java.nio.FloatBuffer;

import org.joml.Matrix4f;

public class Uniform {
    private final FloatBuffer values;

    public Uniform(int count) { values = FloatBuffer.allocate(count); }

    public FloatBuffer getFloatBuffer() { return values; }
    public void set(float x, float y, float z) { values.put(0, x).put(1, y).put(2, z); }
    public void set(float[] components) { values.put(0, components); }
    public void set(Matrix4f matrix) { matrix.get(values); }
    public void upload() { }
}
