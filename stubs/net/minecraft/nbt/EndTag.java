// Stand-in for Minecraft (written from this mod's callers): the empty NBT value.
package net.minecraft.nbt;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() { }

    public byte getId() {
        return TAG_END;
    }
}
