// Stand-in for Distant Horizons (written from this mod's callers): builds the quads of render sources (no member is named by the mod).
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

public class LodQuadBuilder {
}
