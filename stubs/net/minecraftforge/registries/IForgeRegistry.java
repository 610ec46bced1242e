// Stand-in for the Minecraft/Forge type net.minecraftforge.registries.IForgeRegistry, written from StageBox's calls.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> {
    ResourceKey<Registry<T>> getRegistryKey();

    T getValue(ResourceLocation key);

    ResourceLocation getKey(T value);

    Set<ResourceLocation> getKeys();
}
