// Stand-in for Iris (written from this mod's callers): PBR texture holders by atlas texture id, kept in a plain map.
package net.irisshaders.iris.pbr.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PBRTextureManager {
    public static final PBRTextureManager INSTANCE = new PBRTextureManager();
    public final Map<Integer, PBRTextureHolder> holders = new ConcurrentHashMap<>();

    /** The holder stored for the atlas id, or null. */
    public PBRTextureHolder getOrLoadHolder(int id) {
        return holders.get(id);
    }
}
