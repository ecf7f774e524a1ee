// Stand-in for Minecraft (written from this mod's callers): an NBT int.
package net.minecraft.nbt;

public record IntTag(int data) implements NumericTag {
    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    public byte getId() {
        return TAG_INT;
    }

    public Number getAsNumber() {
        return data;
    }
}
