// Stand-in for Distant Horizons (written from this mod's callers): the API entry point.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfig;
import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiWorldProxy;

public final class DhApi {
    private DhApi() {
    }

    /** Handles Distant Horizons fills in once it has started; null until then. */
    public static final class Delayed {
        public static IDhApiWrapperFactory wrapperFactory;
        public static IDhApiWorldProxy worldProxy;
        public static IDhApiConfig configs;

        private Delayed() {
        }
    }
}
