// Stand-in for NeoForge (written from this mod's callers): the mods loaded in this run (set by the launcher).
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

public class ModList {
    private static volatile ModList instance = new ModList(List.of());
    private final List<ModContainer> mods;

    private ModList(List<ModContainer> mods) {
        this.mods = List.copyOf(mods);
    }

    /** Sets the list of loaded mods. */
    public static ModList of(List<ModContainer> mods) {
        instance = new ModList(mods);
        return instance;
    }

    public static ModList get() { return instance; }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }
}
