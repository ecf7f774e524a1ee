// Stand-in for Distant Horizons (written from this mod's callers): the generation step a column was captured at (no step is named by the mod).
package com.seibel.distanthorizons.api.enums.worldGeneration;

public enum EDhApiWorldGenerationStep {
}
