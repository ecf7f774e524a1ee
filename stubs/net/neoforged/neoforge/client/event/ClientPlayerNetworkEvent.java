// Stand-in for NeoForge (written from this mod's callers): the client player's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent { }
}
