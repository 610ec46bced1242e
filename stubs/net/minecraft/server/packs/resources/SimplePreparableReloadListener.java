// Stand-in for the Minecraft/Forge type net.minecraft.server.packs.resources.SimplePreparableReloadListener, written from StageBox's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T prepare(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    /**
     * Both steps run on the caller here; the game prepares off-thread.
     */
    @Override
    public void reload(ResourceManager resourceManager, ProfilerFiller profiler) { // host: prepare, then apply
        apply(prepare(resourceManager, profiler), resourceManager, profiler);
    }
}
