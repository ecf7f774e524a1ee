// Stand-in for Minecraft's model bakery (written for the launcher): reads no model files; each block state gets a model of its shape.
package net.neoforged.fml.loading;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

final class StandInModels {
    private StandInModels() { }

    /**
     * Every block state: one quad a side of each box of its shape, on the side it faces, showing the atlas sprite
     * "<namespace>:block/<block>" (the missing sprite unless stitched). Every item: a model without quads.
     */
    static void bake(Map<ModelResourceLocation, BakedModel> models) {
        Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        for (Block block : BuiltInRegistries.BLOCK) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            TextureAtlasSprite sprite = atlas.apply(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                List<BakedQuad> quads = new ArrayList<>();
                for (AABB box : state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs())
                    for (Direction side : Direction.values()) quads.add(face(box, side, sprite));
                models.put(BlockModelShaper.stateToModelLocation(state),
                        (BakedModel) (ignored, side, random) -> quads.stream().filter(quad -> quad.getDirection() == side).toList());
            }
        }
        for (Item item : BuiltInRegistries.ITEM)
            models.put(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(item)), (BakedModel) (state, side, random) -> List.of());
    }

    /** The box's face on that side: four corners of x, y, z, colour (white), u, v, light, normal; u and v follow the face's two axes. */
    private static BakedQuad face(AABB box, Direction side, TextureAtlasSprite sprite) {
        Direction.Axis normal = side.getAxis();
        Direction.Axis u = normal == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        Direction.Axis v = normal == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.Y;
        float plane = (float) (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(normal) : box.min(normal));
        int[] vertices = new int[32];
        int[][] corners = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        for (int i = 0; i < 4; i++) {
            float[] position = new float[3];
            float a = (float) (corners[i][0] == 0 ? box.min(u) : box.max(u)), b = (float) (corners[i][1] == 0 ? box.min(v) : box.max(v));
            position[normal.ordinal()] = plane;
            position[u.ordinal()] = a;
            position[v.ordinal()] = b;
            for (int k = 0; k < 3; k++) vertices[i * 8 + k] = Float.floatToRawIntBits(position[k]);
            vertices[i * 8 + 3] = -1;
            vertices[i * 8 + 4] = Float.floatToRawIntBits(sprite.getU(a));
            vertices[i * 8 + 5] = Float.floatToRawIntBits(sprite.getV(v == Direction.Axis.Y ? 1 - b : b));
        }
        return new BakedQuad(vertices, -1, side, sprite, true, true);
    }
}
