// Stand-in for Distant Horizons (written from this mod's callers): event fired when a block state wrapper is made; the handler's settings stay in the param.
package com.seibel.distanthorizons.api.methods.events.abstractEvents;

import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;

/**
 * The handler's choices stay in EventParam's public fields; until a setter runs they hold Java
 * defaults: null material, opacity 0, both overrides false.
 */
public abstract class DhApiBlockStateWrapperCreatedEvent {
    public abstract void blockStateWrapperCreated(DhApiEventParam<EventParam> event);

    public static class EventParam {
        public final IDhApiBlockStateWrapper blockStateWrapper;
        public EDhApiBlockMaterial blockMaterial;
        public int opacity;
        public boolean allowApiColorOverride;
        public boolean allowApiTextureOverride;

        public EventParam(IDhApiBlockStateWrapper blockStateWrapper) {
            this.blockStateWrapper = blockStateWrapper;
        }

        public IDhApiBlockStateWrapper getBlockStateWrapper() {
            return blockStateWrapper;
        }

        public void setBlockMaterial(EDhApiBlockMaterial material) {
            blockMaterial = material;
        }

        public void setOpacity(int opacity) {
            this.opacity = opacity;
        }

        public void setAllowApiColorOverride(boolean allow) {
            allowApiColorOverride = allow;
        }

        public void setAllowApiTextureOverride(boolean allow) {
            allowApiTextureOverride = allow;
        }
    }
}
