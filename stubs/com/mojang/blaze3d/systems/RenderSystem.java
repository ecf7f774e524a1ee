// Stand-in for Blaze3D (written from this mod's callers): the render state; there is no GL context, so it keeps the state only.
package com.mojang.blaze3d.systems;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class RenderSystem {
    private static Thread renderThread;
    private static ShaderInstance shader;
    private static final Map<Integer, Integer> textures = new HashMap<>();
    private static boolean polygonOffset;
    private static float offsetFactor, offsetUnits;

    private RenderSystem() { }

    /** The calling thread becomes the render thread (the client does this at start). */
    public static void initRenderThread() { renderThread = Thread.currentThread(); }
    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static void enablePolygonOffset() { polygonOffset = true; }
    public static void disablePolygonOffset() { polygonOffset = false; }
    public static void polygonOffset(float factor, float units) { offsetFactor = factor; offsetUnits = units; }
    public static ShaderInstance getShader() { return shader; }
    public static void setShader(ShaderInstance program) { shader = program; }
    public static void setShaderTexture(int unit, ResourceLocation texture) { textures.put(unit, Minecraft.getInstance().getTextureManager().getTexture(texture).getId()); }
    public static int getShaderTexture(int unit) { return textures.getOrDefault(unit, 0); }
}
