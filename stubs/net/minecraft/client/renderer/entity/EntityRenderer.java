// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.entity.EntityRenderer, written from StageBox's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

// Only the target of EntityRendererMixin; the Mixin runtime and entity rendering are not rebuilt in the stand-in.
public abstract class EntityRenderer<T extends Entity> {
}
