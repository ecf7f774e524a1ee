// Stand-in for Minecraft (written from this mod's callers): an entity with health and two hands.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private float health = 20.0F;
    private DamageSource lastDamageSource;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;
    /** The status effects on the entity. */
    public final Set<Holder<MobEffect>> activeEffects = new HashSet<>();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, health); }
    public DamageSource getLastDamageSource() { return lastDamageSource; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.contains(effect); }

    /** Takes the amount from health and remembers the source; starts the damage cooldown. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || health <= 0.0F) return false;
        lastDamageSource = source;
        setHealth(health - amount);
        invulnerableTime = 20;
        return true;
    }

    public ItemStack getItemInHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? mainHand : offHand; }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    /** Whether using items leaves them in place (creative players). */
    public boolean hasInfiniteMaterials() { return false; }
}
