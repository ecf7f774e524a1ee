// Stand-in for Minecraft (written from this mod's callers): a kind of entity and how to make one.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Pig> PIG = new EntityType<>(Pig::new, false, 0.9F, 0.9F);
    /** Players join a level; they are never made from their type. */
    public static final EntityType<Player> PLAYER = new EntityType<>((type, level) -> null, false, 0.6F, 1.8F);

    private final EntityFactory<T> factory;
    private final boolean fireImmune;
    private final float width, height;

    /** width and height in blocks, of the entity's box. */
    public EntityType(EntityFactory<T> factory, boolean fireImmune, float width, float height) {
        this.factory = factory;
        this.fireImmune = fireImmune;
        this.width = width;
        this.height = height;
    }

    /** A new entity of this type in the level (not yet added to it), or null if it cannot be made. */
    public T create(Level level) { return factory.create(this, level); }

    public boolean fireImmune() { return fireImmune; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
