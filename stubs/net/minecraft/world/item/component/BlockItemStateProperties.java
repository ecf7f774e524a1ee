// Stand-in for Minecraft (written from this mod's callers): block state property values carried by an item stack.
package net.minecraft.world.item.component;

import java.util.Map;

/** Property name to value name, as the game stores them. */
public record BlockItemStateProperties(Map<String, String> properties) {
}
