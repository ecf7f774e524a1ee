// Stand-in for Minecraft (written from this mod's callers): how a template is placed (no setting is read here).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
