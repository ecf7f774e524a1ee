// Stand-in for Minecraft (written from this mod's callers): the game modes.
package net.minecraft.world.level;

import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    /** Creative places without using up items; adventure and spectator may not build. */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.instabuild = this == CREATIVE;
        abilities.mayBuild = this == SURVIVAL || this == CREATIVE;
    }
}
