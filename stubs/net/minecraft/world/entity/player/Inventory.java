// Stand-in for the Minecraft/Forge type net.minecraft.world.entity.player.Inventory, written from StageBox's calls.
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
