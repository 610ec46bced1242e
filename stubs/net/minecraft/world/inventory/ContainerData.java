// Stand-in for the Minecraft/Forge type net.minecraft.world.inventory.ContainerData, written from StageBox's calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
