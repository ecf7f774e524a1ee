// Stand-in for Minecraft (written from this mod's callers): a texture on the block atlas; quads carry it along.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
