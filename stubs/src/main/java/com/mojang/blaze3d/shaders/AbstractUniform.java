// Stand-in for Minecraft's AbstractUniform (not served here): only what the mod calls.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Accepts uniform values and sends them nowhere. */
public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z) {
    }

    public void set(float x, float y, float z, float w) {
    }

    public void set(int x) {
    }

    public void set(int x, int y) {
    }

    public void set(int x, int y, int z) {
    }

    public void set(int x, int y, int z, int w) {
    }

    public void set(Vector3f vector) {
    }

    public void set(Matrix4f matrix) {
    }
}
