// Stand-in for Distant Horizons (written from this mod's callers): one config value that the API can override.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    /** The API override, or null when none is set. */
    T getApiValue();

    void setValue(T value);

    /** Removes the API override. */
    void clearValue();
}
