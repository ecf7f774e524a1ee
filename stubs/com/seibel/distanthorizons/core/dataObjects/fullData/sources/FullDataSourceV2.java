// Stand-in for Distant Horizons (written from this mod's callers): full block data of one section: 64 x 64 columns of FullDataPointUtil points, top first.
package com.seibel.distanthorizons.core.dataObjects.fullData.sources;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.pos.DhSectionPos;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

/** Column (x, z) is index x * 64 + z. */
public class FullDataSourceV2 {
    public static final int WIDTH = 64;
    private final long pos;
    public final FullDataPointIdMap mapping = new FullDataPointIdMap();
    public final LongArrayList[] dataPoints = new LongArrayList[WIDTH * WIDTH];
    public final ByteArrayList columnWorldCompressionMode = ByteArrayList.wrap(new byte[WIDTH * WIDTH]);
    public final EDhApiWorldGenerationStep[] columnGenerationStep = new EDhApiWorldGenerationStep[WIDTH * WIDTH];

    public FullDataSourceV2(long pos) {
        this.pos = pos;
    }

    public long getPos() {
        return pos;
    }

    /** Each column is 2^level blocks wide; 64 columns span the section, so level = section level - 6. */
    public int getDataDetailLevel() {
        return DhSectionPos.getDetailLevel(pos) - 6;
    }

    public LongArrayList getColumnAtRelPos(int x, int z) {
        return dataPoints[x * WIDTH + z];
    }

    public void setSingleColumn(LongArrayList points, int x, int z, EDhApiWorldGenerationStep step,
            EDhApiWorldCompressionMode mode) {
        int index = x * WIDTH + z;
        dataPoints[index] = points;
        columnGenerationStep[index] = step;
        columnWorldCompressionMode.set(index, mode.value);
    }
}
