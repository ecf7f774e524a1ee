/*
 * Decides whether optional client mixins apply by checking the bytecode layout of the blade mesher
 * classes they target. shouldApplyMixin delegates to grassierSupported, which reads two classes
 * through the Mixin bytecode provider and requires four exact method names and descriptors. The
 * result is cached in a static field once both classes are read. A missing class or read failure
 * makes the mixin skip without caching. The remaining plugin hooks are empty or return null.
 */
package dev.verdant.layers.compat;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/** Applies only to Grassier Grass versions whose private mesher layout has the expected methods. */
public final class OptionalClientMixinPlugin implements IMixinConfigPlugin {
    /**
     * Null until the first complete check, then fixed at true or false.
     */
    private static Boolean supported;

    private static boolean method(ClassNode node, String name, String descriptor) {
        return node.methods.stream().anyMatch(m -> m.name.equals(name) && m.desc.equals(descriptor));
    }

    private static boolean grassierSupported() throws ClassNotFoundException, IOException {
        if (supported != null) return supported;
        var provider = MixinService.getService().getBytecodeProvider();
        var geometry = provider.getClassNode("com.leonardoinc22.shortgrass.client.render.GrassGeometry");
        var builder = provider.getClassNode("com.leonardoinc22.shortgrass.client.render.GrassSectionBuilder");
        // Synthetic lambda names are part of the check, so a target build whose lambdas are
        // numbered differently also counts as unsupported.
        supported = method(geometry, "lambda$static$0", "(Lnet/minecraft/world/level/block/state/BlockState;)Z")
                && method(geometry, "lambda$static$1", "(Lnet/minecraft/world/level/block/state/BlockState;)Z")
                && method(builder, "emitSection",
                        "(Lcom/leonardoinc22/shortgrass/client/render/GrassSectionBuildBuffers;Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/client/multiplayer/ClientLevel;IIII)V")
                && method(builder, "emitBlock",
                        "(Lcom/leonardoinc22/shortgrass/client/render/GrassSectionBuildBuffers;IIIIIIIFIILcom/leonardoinc22/shortgrass/config/GrassConfig$GrassStyle;IFIFFZ)V");
        // The warning is written once, when the negative result is first cached.
        if (!supported) {
            LoggerFactory.getLogger("Geostep").warn(
                    "Grassier Grass uses an unsupported mesher layout; layer blade integration is disabled. Tested version: 1.4.5 for Minecraft 1.21.1.");
        }
        return supported;
    }

    public void onLoad(String mixinPackage) {
    }

    public String getRefMapperConfig() {
        return null;
    }

    public boolean shouldApplyMixin(String target, String mixin) {
        try {
            return grassierSupported();
        } catch (ClassNotFoundException | IOException absent) {
            return false;
        }
    }

    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the mixin config.
        return null;
    }

    public void preApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {
    }

    public void postApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {
    }
}
