// Stand-in for Grassier Grass (written from this mod's callers): the buffers a section's blades are built into; only its type is named.
package com.leonardoinc22.shortgrass.client.render;

public final class GrassSectionBuildBuffers {
}
