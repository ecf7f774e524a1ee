// Stand-in for Distant Horizons (written from this mod's callers): render slices of one section: 64 x 64 columns of maxVerticalSliceCount RenderDataPointUtil points.
package com.seibel.distanthorizons.core.dataObjects.render;

import com.seibel.distanthorizons.core.util.RenderDataPointUtil;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;

/** Column (x, z) starts at (x * 64 + z) * maxVerticalSliceCount; slices are stored top first. */
public class ColumnRenderSource implements AutoCloseable {
    public final long pos;
    public final int minY;
    public int maxVerticalSliceCount;
    public final LongArrayList renderDataContainer;
    /** Per slice, an index into texturePalette (only filled when the source has texture set ids). */
    public final ByteArrayList textureSetPaletteIndices;
    /** BlockTextureRegistry ids. */
    public final ShortArrayList texturePalette = new ShortArrayList();
    /** One point per column. */
    public final LongArrayList voidRenderDataContainer = LongArrayList.wrap(new long[4096]);
    private final boolean textureSetIds;
    public boolean closed;

    public ColumnRenderSource(long pos, int maxVerticalSliceCount, int minY, boolean textureSetIds) {
        this.pos = pos;
        this.minY = minY;
        this.maxVerticalSliceCount = maxVerticalSliceCount;
        this.textureSetIds = textureSetIds;
        renderDataContainer = LongArrayList.wrap(new long[4096 * maxVerticalSliceCount]);
        textureSetPaletteIndices = textureSetIds
                ? ByteArrayList.wrap(new byte[4096 * maxVerticalSliceCount]) : new ByteArrayList();
    }

    /** An empty source without texture set ids. */
    public static ColumnRenderSource createEmpty(long pos, int maxVerticalSliceCount, int minY) {
        return new ColumnRenderSource(pos, maxVerticalSliceCount, minY, false);
    }

    public boolean hasTextureSetIds() {
        return textureSetIds;
    }

    /** True while no slot holds a data point. */
    public boolean isEmpty() {
        for (int i = 0; i < renderDataContainer.size(); i++) {
            if (RenderDataPointUtil.doesDataPointExist(renderDataContainer.getLong(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
