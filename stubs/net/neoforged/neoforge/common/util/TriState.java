// Stand-in for NeoForge (written from this mod's callers): yes, no or no opinion.
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE
}
