// Stand-in for Dynamic Trees (written from this mod's callers): a tree family and the log it stands for.
package com.dtteam.dynamictrees.tree;

import java.util.Optional;

import net.minecraft.world.level.block.Block;

public class Family {
    private final Block primitiveLog;

    /** The log may be null: a family without a primitive log. */
    public Family(Block primitiveLog) { this.primitiveLog = primitiveLog; }

    public Optional<Block> getPrimitiveLog() { return Optional.ofNullable(primitiveLog); }
}
