// Stand-in for Minecraft (written from this mod's callers): a chunk or the reason there is none.
package net.minecraft.server.level;

public record ChunkResult<T>(T value, String error) {
    public static <T> ChunkResult<T> of(T value) { return new ChunkResult<>(value, null); }
    public T orElse(T other) { return value == null ? other : value; }
}
