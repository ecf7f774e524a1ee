// Stand-in for Minecraft (written from this mod's callers): an NBT number.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();
}
