// Stand-in for Minecraft (written from this mod's callers): what a player's game mode allows.
package net.minecraft.world.entity.player;

public class Abilities {
    /** Creative: placing uses up no items. */
    public boolean instabuild;
    /** False in adventure and spectator mode. */
    public boolean mayBuild = true;
}
