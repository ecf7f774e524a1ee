// Stand-in for Distant Horizons (written from this mod's callers): event asking for a block face's texture; the block chosen as texture source stays in the param.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.enums.EDhApiDirection;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

public abstract class DhApiBlockTextureOverrideEvent {
    public abstract void onBlockTextureOverridden(DhApiEventParam<EventParam> event);

    public static class EventParam {
        public final IDhApiBlockStateWrapper blockStateWrapper;
        public final EDhApiDirection faceDirection;
        /** Null until a handler asks for a texture made from another block (and face). */
        public IDhApiBlockStateWrapper textureBlock;
        public EDhApiDirection textureDirection;

        public EventParam(IDhApiBlockStateWrapper blockStateWrapper, EDhApiDirection faceDirection) {
            this.blockStateWrapper = blockStateWrapper;
            this.faceDirection = faceDirection;
        }

        public IDhApiBlockStateWrapper getBlockStateWrapper() {
            return blockStateWrapper;
        }

        public EDhApiDirection getFaceDirection() {
            return faceDirection;
        }

        public void generateNewTextureFromBlock(IDhApiBlockStateWrapper block, EDhApiDirection direction) {
            textureBlock = block;
            textureDirection = direction;
        }
    }
}
