// Stand-in for Minecraft (written from this mod's callers): a map colour.
package net.minecraft.world.level.material;

/**
 * Only nine of the game's colours exist here, with the game's ids and values.
 */
public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor WATER = new MapColor(12, 0x4040FF);
    public static final MapColor SAND = new MapColor(2, 0xF7E9A3);
    public static final MapColor ICE = new MapColor(5, 0xA0A0FF);
    public static final MapColor PLANT = new MapColor(7, 0x007C00);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public final int id, col;

    private MapColor(int id, int col) { this.id = id; this.col = col; }
}
