// Stand-in for NeoForge (written from this mod's callers): marker of objects a mod hands to the loader (ModContainer.registerExtensionPoint).
package net.neoforged.fml;

public interface IExtensionPoint {
}
