// Stand-in for Distant Horizons (written from this mod's callers): keeps registered event handlers by event class.
package com.seibel.distanthorizons.api.methods.events;

import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DhApiEventRegister {
    /** Handlers by event class, in registration order; whoever fires an event reads them here. */
    public static final Map<Class<?>, List<Object>> HANDLERS = new ConcurrentHashMap<>();

    private DhApiEventRegister() {
    }

    public static <T> DhApiResult<Void> on(Class<T> eventClass, T handler) {
        if (eventClass == null || handler == null) {
            return DhApiResult.createFail("event class and handler must not be null");
        }
        HANDLERS.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add(handler);
        return DhApiResult.createSuccess();
    }

    /** The handlers registered for eventClass (empty when none). */
    public static <T> List<T> handlers(Class<T> eventClass) {
        return HANDLERS.getOrDefault(eventClass, List.of()).stream().map(eventClass::cast).toList();
    }
}
