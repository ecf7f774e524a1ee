/*
 * Mixin config plugin whose only decision logic is in shouldApplyMixin. The other hooks are empty
 * or return null.
 */
package dev.verdant.layers.compat;

import dev.verdant.layers.IntegrationSettings;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class DynamicTreesMixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // SoilHelperMixin is skipped when the Dynamic Trees integration is disabled.
        if (!IntegrationSettings.dynamicTrees() && mixinClassName.endsWith(".SoilHelperMixin")) return false;
        try {
            // RootCornerCollisionMixin additionally requires the Dynamic Trees SoilBlock class to
            // be loadable.
            if (mixinClassName.endsWith(".RootCornerCollisionMixin")
                    && MixinService.getService().getBytecodeProvider()
                    .getClassNode("com.dtteam.dynamictrees.block.soil.SoilBlock") == null) return false;
            // Every mixin applies only when its target's bytecode is found. A lookup failure
            // counts as absent and returns false.
            return MixinService.getService().getBytecodeProvider().getClassNode(targetClassName) != null;
        } catch (ClassNotFoundException | IOException absent) {
            return false;
        }
    }

    @Override
    public void acceptTargets(Set<String> targets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
