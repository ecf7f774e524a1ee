// Stand-in for Minecraft (written from this mod's callers): DynamicOps over the stand-in NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() { }

    public Tag empty() { return EndTag.INSTANCE; }

    public Tag createInt(int value) { return IntTag.valueOf(value); }

    public Tag createLong(long value) { return LongTag.valueOf(value); }

    public Tag createString(String value) { return StringTag.valueOf(value); }

    /**
     * Always builds a ListTag, so mixed element types throw from ListTag.add; the game's NbtOps
     * turns all-int or all-long streams into int or long array tags and wraps mixed elements in
     * compounds.
     */
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.data())
                : DataResult.error(() -> "Not a string: " + input);
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream())
                : DataResult.error(() -> "Not a list: " + input);
    }

    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE)
            return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag name))
            return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = new CompoundTag(map instanceof CompoundTag compound ? new HashMap<>(compound.tags) : new HashMap<>());
        out.put(name.data(), value);
        return DataResult.success(out);
    }

    public DataResult<Tag> get(Tag input, String key) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        Tag value = compound.get(key);
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + input);
    }
}
