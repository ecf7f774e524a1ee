// Stand-in for Iris (written from this mod's callers): whether the shadow pass is being drawn.
package net.irisshaders.iris.shadows;

public final class ShadowRenderingState {
    public static volatile boolean rendering;

    private ShadowRenderingState() {
    }

    public static boolean areShadowsCurrentlyBeingRendered() {
        return rendering;
    }
}
