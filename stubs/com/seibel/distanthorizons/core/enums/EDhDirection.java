// Stand-in for Distant Horizons (written from this mod's callers): a block face direction.
package com.seibel.distanthorizons.core.enums;

public enum EDhDirection {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
