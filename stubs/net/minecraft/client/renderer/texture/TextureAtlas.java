// Stand-in for Minecraft (written from this mod's callers): the sprites stitched onto one atlas texture, by name.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    /** The sprite shown for names the atlas lacks. */
    public static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        add(new TextureAtlasSprite(new SpriteContents(MISSING, new NativeImage(16, 16, true)), 16, 16, 0, 0));
    }

    /** Puts a stitched sprite under its contents' name. */
    public void add(TextureAtlasSprite sprite) { sprites.put(sprite.contents().name(), sprite); }
    public TextureAtlasSprite getSprite(ResourceLocation name) { return sprites.getOrDefault(name, sprites.get(MISSING)); }
}
