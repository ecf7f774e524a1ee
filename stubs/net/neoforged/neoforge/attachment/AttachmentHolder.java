// Stand-in for NeoForge (written from this mod's callers): data attachments kept by a holder such as a chunk.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** Returns the stored value; a missing one is created from the type's default and stored, as NeoForge does. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> type.defaultValue());
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }
    public synchronized boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }
    public <T> boolean hasData(Supplier<AttachmentType<T>> type) { return hasData(type.get()); }

    @SuppressWarnings("unchecked")
    public synchronized <T> T setData(AttachmentType<T> type, T value) { return (T) attachments.put(type, value); }
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    @SuppressWarnings("unchecked")
    public synchronized <T> T removeData(AttachmentType<T> type) { return (T) attachments.remove(type); }
    public <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }
}
