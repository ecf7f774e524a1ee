// Stand-in for NeoForge (written from this mod's callers): marker of events posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
