/*
 * Item form of a single-material terrain layer block. It adds slice and cut hints to the tooltip
 * and sends placement through MixedLayers.tryPlace first.
 */
package dev.verdant.layers;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;

public final class LayerBlockItem extends BlockItem {
    public LayerBlockItem(TerrainLayerBlock block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        // Every layer item gets the slice hint.
        lines.add(Component.translatable("item.verdantlayers.layer.slice").withStyle(ChatFormatting.GRAY));
        // Farmland and dirt path layers get no cut hint.
        if (getBlock() != VerdantLayers.LAYERS.get("farmland").get()
                && getBlock() != VerdantLayers.LAYERS.get("dirt_path").get())
            lines.add(Component.translatable("item.verdantlayers.layer.cut").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * A null result from tryPlace means it did not handle the click, so vanilla block-item
     * placement runs. Any other result, failure included, is returned unchanged.
     */
    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // The cast holds because the constructor accepts only a TerrainLayerBlock.
        InteractionResult result = MixedLayers.tryPlace(context, (TerrainLayerBlock) getBlock());
        return result == null ? super.place(context) : result;
    }
}
