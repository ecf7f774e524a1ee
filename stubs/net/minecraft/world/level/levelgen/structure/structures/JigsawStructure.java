// Stand-in for Minecraft (written from this mod's callers): a structure assembled from jigsaw pools, such as a village (a mixin target).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

public class JigsawStructure extends Structure {
}
