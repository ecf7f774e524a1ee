package dev.verdant.layers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import dev.verdant.layers.GenerationMode;
import dev.verdant.layers.IntegrationSettings;
import dev.verdant.layers.IntegrationSettings.Snapshot;
import dev.verdant.layers.LayerPresetItem;
import dev.verdant.layers.MixedLayers;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings screen, the Options button and the block and item models on the stand-in client. */
class ClientScreensAndModelsTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * This is the block position that every model test places its block at and asks the model
     * about.
     */
    static final BlockPos POS = new BlockPos(0, 64, 0);

    /** The client starts; then a resource reload bakes afresh with sprites for the blocks looked at (other tests put models in). */
    @BeforeAll
    static void client() {
        StandInLauncher.load(Dist.CLIENT);
        TextureAtlas atlas = (TextureAtlas) MC.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        // Each texture the model tests read gets a blank 16 by 16 sprite, and they are added
        // before baking so the baked quads can refer to them.
        for (String name : List.of("verdantlayers:block/gravel_layer", "verdantlayers:block/clay_layer", "block/dirt", "block/grass_block"))
            atlas.add(new TextureAtlasSprite(new SpriteContents(ResourceLocation.parse(name), new NativeImage(16, 16, true)), 16, 16, 0, 0));
        StandInLauncher.bakeModels();
    }

    /**
     * The click lands one pixel inside the widget's top-left corner with the left button, and it
     * fails unless the screen handles it.
     */
    static void click(AbstractWidget widget) { assertTrue(MC.screen.mouseClicked(widget.getX() + 1, widget.getY() + 1, 0)); }

    static List<String> drawn(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0);
        return graphics.drawn;
    }

    @Test
    void settingsScreenFromTheModsListSavesShowsTheRestartAndAFailedSaveAndReturns() throws IOException {
        // Whether the folder existed and the file's previous bytes are both recorded, so the
        // finally block can put the disk back exactly as it was.
        Path file = Path.of("config", "geostep-integrations.properties");
        boolean folderExisted = Files.isDirectory(file.getParent());
        byte[] previous = Files.exists(file) ? Files.readAllBytes(file) : null;
        Snapshot before = IntegrationSettings.configured();
        Screen parent = new OptionsScreen(null, MC.options);
        ModContainer mod = ModList.get().getModContainerById(VerdantLayers.ID).orElseThrow();
        MC.setScreen(mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, parent));
        Screen screen = assertInstanceOf(GeostepSettingsScreen.class, MC.screen);
        AbstractWidget mode = screen.renderables.get(0), trees = screen.renderables.get(1), save = screen.renderables.get(2), done = screen.renderables.get(3);
        try {
            // The save button stays disabled until a setting differs from what was saved.
            assertFalse(save.active);
            // A full turn through the modes changes nothing; one step more and the Dynamic Trees switch do.
            int modes = GenerationMode.values().length;
            // After i clicks the mode differs from the saved one except after a full turn: with
            // three modes, save is active after clicks 1 and 2 and inactive after click 3.
            for (int i = 1; i <= modes; i++) {
                click(mode);
                assertEquals(i < modes, save.active);
            }
            click(mode);
            click(trees);
            click(save);
            // The expected values are Distant Horizons unchanged, Dynamic Trees flipped, and the
            // mode one step on, wrapping modulo the number of modes.
            assertEquals(new Snapshot(before.distantHorizons(), !before.dynamicTrees(), GenerationMode.values()[(before.generationMode().ordinal() + 1) % modes]),
                    IntegrationSettings.read(file));
            // Once saved, the screen matches the file again, so save goes back to disabled.
            assertFalse(save.active);
            assertTrue(drawn(screen).contains("geostep.settings.restart_pending"));

            // A directory holding a file where the settings file goes: the save fails and says so.
            Files.delete(file);
            // This turns the settings path into a non-empty directory, so the save cannot write
            // its file there.
            Files.writeString(Files.createDirectory(file).resolve("keep"), "");
            // Toggling trees changes a setting again, which re-enables save for the failing
            // attempt.
            click(trees);
            click(save);
            assertTrue(drawn(screen).contains("geostep.settings.save_failed"));
            click(done);
            assertSame(parent, MC.screen);
        } finally {
            // Cleanup removes the blocking directory with its child, then restores the old bytes
            // or deletes the new file, and removes the config folder only if the test created it.
            if (Files.isDirectory(file)) {
                Files.deleteIfExists(file.resolve("keep"));
                Files.delete(file);
            }
            if (previous != null) Files.write(file, previous);
            else Files.deleteIfExists(file);
            if (!folderExisted) Files.deleteIfExists(file.getParent());
        }
    }

    @Test
    void optionsScreenGetsAButtonBelowTheFovSliderThatOpensTheSettings() {
        OptionsScreen options = new OptionsScreen(null, MC.options);
        MC.setScreen(options);
        AbstractWidget fov = options.renderables.getFirst(), button = options.renderables.getLast();
        assertEquals("geostep.settings.open", button.getMessage().getString());
        // The button lines up with the FOV slider's x, sits 4 pixels below its bottom, and is 150
        // pixels wide.
        assertEquals(List.of(fov.getX(), fov.getBottom() + 4, 150), List.of(button.getX(), button.getY(), button.getWidth()));
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(options));
        click(button);
        assertInstanceOf(GeostepSettingsScreen.class, MC.screen);
    }

    /** "sprite side from-to", heights in eighths. */
    static List<String> describe(List<BakedQuad> quads) {
        // Each vertex takes 8 ints with y at offset 1; heights in 0 to 1 become eighths, so 0.25
        // becomes 2.
        return quads.stream().map(quad -> {
            // Starting low at 1 and high at 0 means any in-block vertex replaces both values.
            float low = 1, high = 0;
            for (int vertex = 0; vertex < 4; vertex++) {
                float y = Float.intBitsToFloat(quad.getVertices()[vertex * 8 + 1]);
                low = Math.min(low, y);
                high = Math.max(high, y);
            }
            // substring(6) drops the "block/" prefix from the sprite path, and the cast truncates
            // the height to whole eighths.
            return quad.getSprite().contents().name().getPath().substring(6) + " " + quad.getDirection().getName() + " " + (int) (low * 8) + "-" + (int) (high * 8);
        }).toList();
    }

    /** The block's baked model as the renderer asks it at POS. */
    static List<String> quads(ServerLevel level, Direction side) {
        BlockState state = level.getBlockState(POS);
        // The model data is taken from the level at POS, so a model can reflect the stored stack
        // and its neighbours.
        BakedModel model = MC.getModelManager().getModel(BlockModelShaper.stateToModelLocation(state));
        return describe(model.getQuads(state, side, RandomSource.create(0), model.getModelData(level, POS, state, ModelData.EMPTY), null));
    }

    static BlockState layer(String material, int layers) {
        return VerdantLayers.LAYERS.get(material).get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers);
    }

    @Test
    void mixedStackDrawsEachRunsLayerModelRaisedAndClipsItsSidesAtANeighbour() {
        ServerLevel level = new ServerLevel();
        // Listed bottom up, each entry is one eighth, so two gravel entries make one run from 0 to
        // 2 and the clay sits from 2 to 3.
        MixedLayers.set(level, POS, List.of("gravel", "gravel", "clay"), false);
        assertEquals(List.of("gravel_layer north 0-2", "clay_layer north 2-3"), quads(level, Direction.NORTH));
        // The top inside the block is never culled; the face between the runs is hidden.
        assertEquals(List.of("clay_layer up 3-3"), quads(level, null));
        assertEquals(List.of("gravel_layer down 0-0"), quads(level, Direction.DOWN));
        level.setBlock(POS.north(), layer("stone", 1), Block.UPDATE_ALL);
        // A one-layer stone neighbour to the north hides that face's lowest eighth, so gravel now
        // starts at 1 while clay is unchanged.
        assertEquals(List.of("gravel_layer north 1-2", "clay_layer north 2-3"), quads(level, Direction.NORTH));
    }

    @Test
    void grassBlockUnderALayerDrawsTheDirtModel() {
        ServerLevel level = new ServerLevel();
        level.setBlock(POS, Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(List.of("grass_block up 8-8"), quads(level, Direction.UP));
        level.setBlock(POS.above(), layer("grass", 1), Block.UPDATE_ALL);
        // Once a grass layer sits above it, the grass block's top face switches from the grass
        // sprite to the dirt sprite.
        assertEquals(List.of("dirt up 8-8"), quads(level, Direction.UP));
    }

    @Test
    void presetStackResolvesToItsThreeDimensionalPreview() {
        BakedModel item = MC.getModelManager().getModel(ModelResourceLocation.inventory(ResourceLocation.fromNamespaceAndPath(VerdantLayers.ID, "layer_preset")));
        // The override resolves the preset stack to a preview built from its runs, one eighth
        // each: gravel from 0 to 1 and clay from 1 to 2.
        BakedModel preview = item.getOverrides().resolve(item, LayerPresetItem.stack(List.of("gravel", "clay")), null, null, 0);
        assertEquals(List.of("gravel_layer north 0-1", "clay_layer north 1-2"), describe(preview.getQuads(null, Direction.NORTH, RandomSource.create(0))));
    }
}
