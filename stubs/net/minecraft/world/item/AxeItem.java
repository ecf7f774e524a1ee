// Stand-in for Minecraft (written from this mod's callers): an axe, which strips logs.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }
}
