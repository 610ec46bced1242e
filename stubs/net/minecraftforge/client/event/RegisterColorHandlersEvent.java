// Stand-in for the Minecraft/Forge type net.minecraftforge.client.event.RegisterColorHandlersEvent, written from StageBox's calls.
package net.minecraftforge.client.event;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Fired on the mod bus at client start; the host keeps the event and looks colour functions up on it. */
public abstract class RegisterColorHandlersEvent extends Event {
    public static class Block extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.level.block.Block, BlockColor> colors = new IdentityHashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) {
                colors.put(block, color);
            }
        }

        // host: the colour function of a block, or null
        public BlockColor getColor(net.minecraft.world.level.block.Block block) {
            return colors.get(block);
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new IdentityHashMap<>();

        public void register(ItemColor color, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item.asItem(), color);
            }
        }

        // host: the colour function of an item, or null
        public ItemColor getColor(net.minecraft.world.item.Item item) {
            return colors.get(item);
        }
    }
}
