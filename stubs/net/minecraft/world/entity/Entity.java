// Stand-in for Minecraft (written from this mod's callers): a thing in a level with a position.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private boolean shiftKeyDown;
    private boolean removed;
    /** Ticks of damage cooldown; set by a hit. */
    public int invulnerableTime;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public UUID getUUID() { return uuid; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }

    /** The type's box, centred on x and z, standing on y. */
    public AABB getBoundingBox() {
        double half = type.getWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.getHeight(), z + half);
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    /** Sneaking entities step carefully (no hot-floor damage, no trampling). */
    public boolean isSteppingCarefully() { return isShiftKeyDown(); }

    public boolean fireImmune() { return type.fireImmune(); }

    /** Removed entities and fire-immune ones against fire take no damage. */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || source.isFire() && fireImmune();
    }

    /** Plain entities have no health: nothing is taken. LivingEntity keeps health. */
    public boolean hurt(DamageSource source, float amount) { return false; }

    public void discard() { removed = true; }
    public boolean isRemoved() { return removed; }
}
