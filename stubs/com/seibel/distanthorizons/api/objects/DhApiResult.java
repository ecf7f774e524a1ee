// Stand-in for Distant Horizons (written from this mod's callers): the outcome of an API call, with an optional payload.
package com.seibel.distanthorizons.api.objects;

public final class DhApiResult<T> {
    public final boolean success;
    public final String message;
    public final T payload;

    public DhApiResult(boolean success, String message, T payload) {
        this.success = success;
        this.message = message;
        this.payload = payload;
    }

    public static <T> DhApiResult<T> createSuccess() {
        return new DhApiResult<>(true, "", null);
    }

    public static <T> DhApiResult<T> createSuccess(T payload) {
        return new DhApiResult<>(true, "", payload);
    }

    public static <T> DhApiResult<T> createFail(String message) {
        return new DhApiResult<>(false, message, null);
    }
}
