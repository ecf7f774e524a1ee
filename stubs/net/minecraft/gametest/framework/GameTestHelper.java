// Stand-in for Minecraft (written from this mod's callers): what a game test sees: its level, origin, clock and verdict.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Task> tasks = new ArrayList<>();
    private long tick;
    private boolean succeeded;

    GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    /** The world position of a position relative to the test's origin. */
    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() { succeeded = true; }

    /** Runs the task when the test's clock reaches the tick (counted from the test's start). */
    public void runAtTickTime(long tick, Runnable task) { tasks.add(new Task(tick, task)); }

    public void runAfterDelay(long delay, Runnable task) { runAtTickTime(tick + delay, task); }

    /** A player in the test's level with the abilities of the game mode. */
    public Player makeMockPlayer(GameType mode) {
        Player player = new Player(level);
        mode.updatePlayerAbilities(player.getAbilities());
        return player;
    }

    /** A new entity of the type at the bottom centre of the relative position, added to the level. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        E entity = type.create(level);
        if (entity == null) throw new GameTestAssertException("Could not create " + type);
        BlockPos pos = absolutePos(relative);
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.addFreshEntity(entity);
        return entity;
    }

    boolean succeeded() { return succeeded; }

    /** Advances the clock one tick and runs the tasks now due, in the order they were scheduled. */
    void tick() {
        tick++;
        List<Task> due = tasks.stream().filter(task -> task.tick <= tick).toList();
        tasks.removeAll(due);
        for (Task task : due) {
            if (succeeded) return;
            task.run.run();
        }
    }

    private record Task(long tick, Runnable run) { }
}
