// Stand-in for the Minecraft/Forge type net.minecraft.server.packs.resources.ResourceManager, written from StageBox's calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);
}
