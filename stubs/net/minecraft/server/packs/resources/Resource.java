// Stand-in for Minecraft (written from this mod's callers): one resource file, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier source;

    public Resource(IoSupplier source) { this.source = source; }

    public InputStream open() throws IOException { return source.get(); }

    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
