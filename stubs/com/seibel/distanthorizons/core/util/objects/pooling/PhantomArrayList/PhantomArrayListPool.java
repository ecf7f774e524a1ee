// Stand-in for Distant Horizons (written from this mod's callers): a named pool that render sources draw their arrays from.
package com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList;

public class PhantomArrayListPool {
    public final String name;

    public PhantomArrayListPool(String name) {
        this.name = name;
    }
}
