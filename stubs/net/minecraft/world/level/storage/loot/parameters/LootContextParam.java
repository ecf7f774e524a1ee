// Stand-in for Minecraft (written from this mod's callers): a named, typed input of a loot roll.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return "<parameter " + name + ">"; }
}
