// Stand-in for NeoForge (written from this mod's callers): the tool actions the mod reacts to.
package net.neoforged.neoforge.common;

public final class ItemAbilities {
    public static final ItemAbility SHOVEL_FLATTEN = ItemAbility.get("shovel_flatten");
    public static final ItemAbility HOE_TILL = ItemAbility.get("hoe_till");

    private ItemAbilities() { }
}
