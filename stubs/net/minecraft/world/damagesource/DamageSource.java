// Stand-in for Minecraft (written from this mod's callers): what hurt an entity.
package net.minecraft.world.damagesource;

public class DamageSource {
    private final String msgId;
    private final boolean fire;

    /** msgId names the kind (as in death messages); fire marks heat damage (the game's is_fire tag). */
    public DamageSource(String msgId, boolean fire) {
        this.msgId = msgId;
        this.fire = fire;
    }

    public String getMsgId() { return msgId; }
    public boolean isFire() { return fire; }
}
