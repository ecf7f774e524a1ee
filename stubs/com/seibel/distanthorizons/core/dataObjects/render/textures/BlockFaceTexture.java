// Stand-in for Distant Horizons (written from this mod's callers): a baked face texture (no member is named by the mod).
package com.seibel.distanthorizons.core.dataObjects.render.textures;

public class BlockFaceTexture {
}
