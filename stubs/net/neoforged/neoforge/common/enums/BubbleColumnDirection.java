// Stand-in for NeoForge (written from this mod's callers): which way a bubble column above a block pulls.
package net.neoforged.neoforge.common.enums;

public enum BubbleColumnDirection {
    UPWARD,
    DOWNWARD,
    NONE
}
