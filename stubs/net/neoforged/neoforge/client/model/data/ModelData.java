// Stand-in for NeoForge (written from this mod's callers): values a block entity hands to its block model.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());
    private final Map<ModelProperty<?>, Object> values;

    private ModelData(Map<ModelProperty<?>, Object> values) { this.values = values; }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) { return (T) values.get(property); }
    public boolean has(ModelProperty<?> property) { return values.containsKey(property); }
    /** A builder holding these values, to add more. */
    public Builder derive() {
        Builder builder = new Builder();
        builder.values.putAll(values);
        return builder;
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> values = new IdentityHashMap<>();

        public <T> Builder with(ModelProperty<T> property, T value) { values.put(property, value); return this; }
        public ModelData build() { return new ModelData(Map.copyOf(values)); }
    }
}
