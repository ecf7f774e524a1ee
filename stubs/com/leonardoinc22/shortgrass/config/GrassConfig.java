// Stand-in for Grassier Grass (written from this mod's callers): its settings; only the blade style type is named.
package com.leonardoinc22.shortgrass.config;

public final class GrassConfig {
    private GrassConfig() { }

    public enum GrassStyle { }
}
