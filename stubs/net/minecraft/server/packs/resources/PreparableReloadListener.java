// Stand-in for the Minecraft/Forge type net.minecraft.server.packs.resources.PreparableReloadListener, written from StageBox's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    // host: runs the whole reload on the calling thread.
    void reload(ResourceManager resourceManager, ProfilerFiller profiler);

    default void reload(ResourceManager resourceManager) { // host:
        reload(resourceManager, ProfilerFiller.EMPTY);
    }
}
