// Stand-in for Minecraft (written from this mod's callers): the registered kind of a recipe.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T> {
}
