// Stand-in for Minecraft (written from this mod's callers): a sprite's name and image; the stand-in has no animation, so one frame.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage image;

    public SpriteContents(ResourceLocation name, NativeImage image) {
        this.name = name;
        this.image = image;
    }

    public ResourceLocation name() { return name; }
    public int width() { return image.getWidth(); }
    public int height() { return image.getHeight(); }
    public NativeImage getOriginalImage() { return image; }
    /** The distinct frame indices. */
    public IntStream getUniqueFrames() { return IntStream.of(0); }
}
