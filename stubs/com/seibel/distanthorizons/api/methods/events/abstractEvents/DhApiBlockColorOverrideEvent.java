// Stand-in for Distant Horizons (written from this mod's callers): event asking for a block's colour; a colour set by the handler stays in the param.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

import java.awt.Color;

/**
 * The handler reads block, level, biome, position and data source from EventParam and leaves its
 * choice in color, which setColor fills through java.awt.Color, throwing on values outside 0-255.
 */
public abstract class DhApiBlockColorOverrideEvent {
    public abstract void onBlockColorOverridden(DhApiEventParam<EventParam> event);

    public static class EventParam {
        public final IDhApiBlockStateWrapper blockStateWrapper;
        public final IDhApiLevelWrapper levelWrapper;
        public final IDhApiBiomeWrapper biomeWrapper;
        public final int x;
        public final int y;
        public final int z;
        public final Object dataSource;
        /** Null until a handler sets a colour. */
        public Color color;

        public EventParam(IDhApiBlockStateWrapper blockStateWrapper, IDhApiLevelWrapper levelWrapper,
                IDhApiBiomeWrapper biomeWrapper, int x, int y, int z, Object dataSource) {
            this.blockStateWrapper = blockStateWrapper;
            this.levelWrapper = levelWrapper;
            this.biomeWrapper = biomeWrapper;
            this.x = x;
            this.y = y;
            this.z = z;
            this.dataSource = dataSource;
        }

        public IDhApiBlockStateWrapper getBlockStateWrapper() {
            return blockStateWrapper;
        }

        public IDhApiLevelWrapper getLevelWrapper() {
            return levelWrapper;
        }

        public IDhApiBiomeWrapper getBiomeWrapper() {
            return biomeWrapper;
        }

        public int getBlockPosX() {
            return x;
        }

        public int getBlockPosY() {
            return y;
        }

        public int getBlockPosZ() {
            return z;
        }

        public Object getDataSource() {
            return dataSource;
        }

        public void setColor(int alpha, int red, int green, int blue) {
            color = new Color(red, green, blue, alpha);
        }
    }
}
