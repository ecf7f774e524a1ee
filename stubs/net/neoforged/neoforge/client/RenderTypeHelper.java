// Stand-in for NeoForge (written from this mod's callers): the layer an item is drawn in for a block layer.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() { }

    /** The stand-in has one RenderType per layer, for blocks and items alike. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) { return chunkRenderType; }
}
