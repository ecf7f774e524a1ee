// Stand-in for Minecraft (written from this mod's callers): the video options the mod reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    /** The chosen render distance in chunks (the stand-in has no server limit on it). */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
}
