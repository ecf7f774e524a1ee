// Stand-in for Minecraft (written from this mod's callers): an NBT map from names to tags.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    public byte getId() {
        return TAG_COMPOUND;
    }

    /** Returns the tag previously stored under the key, or null. */
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** The string under the key, or "" when absent or not a string. */
    public String getString(String key) {
        return get(key) instanceof StringTag string ? string.data() : "";
    }

    /** The list under the key if its elements have the given type (or it is empty); else a new empty list. */
    public ListTag getList(String key, int elementType) {
        return get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)
                ? list : new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
