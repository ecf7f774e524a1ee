// Stand-in for Minecraft (written from this mod's callers): a baked model quad (minimal; written by the DH helper for QuadWrapper_neoforge).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
