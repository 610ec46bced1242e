// Stand-in for the Minecraft/Forge type net.minecraft.server.packs.resources.Resource, written from StageBox's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String sourceName, IoSupplier<InputStream> streamSupplier) { // host:
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return this.streamSupplier.get();
    }
}
