// Stand-in for NeoForge (written from this mod's callers): a key of model data.
package net.neoforged.neoforge.client.model.data;

public final class ModelProperty<T> { }
