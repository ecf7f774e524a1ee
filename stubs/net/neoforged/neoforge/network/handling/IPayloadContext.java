// Stand-in for NeoForge (written from this mod's callers): what a payload handler knows about where the payload came from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The player who sent (on the server) or receives (on the client) the payload. */
    Player player();
}
