// Stand-in for the Minecraft/Forge type net.minecraft.world.InteractionHand, written from StageBox's calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
