// Stand-in for Minecraft (written from this mod's callers): the kind of a recipe made from its category alone.
package net.minecraft.world.item.crafting;

public class SimpleCraftingRecipeSerializer<T extends CustomRecipe> implements RecipeSerializer<T> {
    private final Factory<T> constructor;

    public SimpleCraftingRecipeSerializer(Factory<T> constructor) { this.constructor = constructor; }

    /** Makes the recipe a recipe file of this type names ("category" defaults to MISC). */
    public T create(CraftingBookCategory category) { return constructor.create(category); }

    @FunctionalInterface
    public interface Factory<T> {
        T create(CraftingBookCategory category);
    }
}
