// Stand-in for Minecraft (written from this mod's callers): an NBT string.
package net.minecraft.nbt;

import java.util.Objects;

public record StringTag(String data) implements Tag {
    public StringTag {
        Objects.requireNonNull(data);
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    public byte getId() {
        return TAG_STRING;
    }

    public String getAsString() {
        return data;
    }
}
