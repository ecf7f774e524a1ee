// Stand-in for NeoForge (written from this mod's callers): a config spec: ordered entries with defaults, readable once loaded.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private volatile boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** The entries in definition order. */
    public List<ConfigValue<?>> getValues() { return values; }

    /** Loads the config with every entry at its default (the launcher's part; no file is read). */
    public void loadDefaults() {
        values.forEach(ModConfigSpec::reset);
        loaded = true;
    }

    private static <T> void reset(ConfigValue<T> value) { value.value = value.defaultValue; }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();

        /** The comment of the next entry; this stand-in writes no file, so it is not kept. */
        public Builder comment(String comment) { return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException(path + ": default outside " + min + ".." + max);
            return add(new IntValue(path, defaultValue));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            values.forEach(value -> value.spec = spec);
            return spec;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private ModConfigSpec spec;
        private volatile T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        public String getPath() { return path; }

        public T getDefault() { return defaultValue; }

        /** The loaded value; like the real config, unreadable before its config is loaded. */
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return value;
        }

        /** Changes the loaded value (the stand-in writes no file). */
        public void set(T value) { this.value = value; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, Boolean defaultValue) { super(path, defaultValue); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, Integer defaultValue) { super(path, defaultValue); }
    }
}
