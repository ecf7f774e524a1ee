/*
 * A crafting recipe that ignores grid shape. matches and assemble share materials(), which reads
 * slots in index order and returns the preset's material list, or an empty list meaning no match.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Combines two to eight plain layer items, in grid order, into a layer preset. */
public final class LayerPresetRecipe extends CustomRecipe {
    public LayerPresetRecipe(CraftingBookCategory category) { super(category); }

    /**
     * Empty slots are skipped, so gaps don't matter. A non-layer item, or a layer item with a
     * BLOCK_STATE component, rejects the whole grid. More than 8 or fewer than 2 layer items also
     * yield an empty list.
     */
    private static List<String> materials(CraftingInput input) {
        List<String> materials = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (!(stack.getItem() instanceof LayerBlockItem item)
                    || stack.has(DataComponents.BLOCK_STATE)) return List.of();
            materials.add(((TerrainLayerBlock) item.getBlock()).material);
            // Returning as soon as the count passes 8 stops the scan without reading the remaining
            // slots.
            if (materials.size() > 8) return List.of();
        }
        return materials.size() >= 2 ? List.copyOf(materials) : List.of();
    }

    @Override
    public boolean matches(CraftingInput input, Level level) { return !materials(input).isEmpty(); }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        List<String> materials = materials(input);
        // ItemStack.EMPTY covers a grid that no longer matches when assembled.
        return materials.isEmpty() ? ItemStack.EMPTY : LayerPresetItem.stack(materials);
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) { return width * height >= 2; }

    @Override
    public RecipeSerializer<?> getSerializer() { return VerdantLayers.PRESET_RECIPE.get(); }
}
