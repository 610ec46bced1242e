// Stand-in for the Minecraft/Forge type net.minecraft.world.level.ItemLike, written from StageBox's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
