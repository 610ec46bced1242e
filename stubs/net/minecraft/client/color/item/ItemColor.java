// Stand-in for the Minecraft/Forge type net.minecraft.client.color.item.ItemColor, written from StageBox's calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
