// Stand-in for Minecraft (written from this mod's callers): the client game, holding its models and block renderer.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final TextureManager textureManager = new TextureManager();
    private final BlockColors blockColors = new BlockColors();
    private final Window window = new Window();
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    /** The world and player the client is in; null outside a world. */
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;

    private Minecraft() { textureManager.register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS)); }

    public static Minecraft getInstance() { return INSTANCE; }
    public ModelManager getModelManager() { return modelManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public TextureManager getTextureManager() { return textureManager; }
    public BlockColors getBlockColors() { return blockColors; }
    public Window getWindow() { return window; }
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public static boolean useAmbientOcclusion() { return INSTANCE.options.ambientOcclusion().get(); }
    /** Shows the screen (null: none), laid out for the window. */
    public void setScreen(Screen screen) {
        // This only stores the screen and lays it out. Minecraft also calls removed() on the
        // screen it replaces, and for null it opens the title screen outside a world or the death
        // screen for a dead player.
        this.screen = screen;
        if (screen != null) screen.init(this, window.getWidth(), window.getHeight());
    }

    /** Sprite lookup by name on the atlas stored under that location. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return ((TextureAtlas) textureManager.getTexture(location))::getSprite;
    }
}
