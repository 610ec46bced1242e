// Stand-in for the Minecraft/Forge type net.minecraft.world.item.Items, written from StageBox's calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item(new Item.Properties());

    private Items() {}
}
