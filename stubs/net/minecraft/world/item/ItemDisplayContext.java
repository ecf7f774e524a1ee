// Stand-in for Minecraft (written from this mod's callers): where an item is shown.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, GUI
}
