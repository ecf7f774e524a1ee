// Stand-in for Distant Horizons (written from this mod's callers): a block face direction of the API.
package com.seibel.distanthorizons.api.enums;

public enum EDhApiDirection {
    DOWN, UP, NORTH, SOUTH, WEST, EAST
}
