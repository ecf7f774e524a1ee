// Stand-in for Minecraft (written from this mod's callers): an NBT long.
package net.minecraft.nbt;

public record LongTag(long data) implements NumericTag {
    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    public byte getId() {
        return TAG_LONG;
    }

    public Number getAsNumber() {
        return data;
    }
}
