// Stand-in for the Minecraft/Forge type net.minecraft.server.packs.resources.IoSupplier, written from StageBox's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
