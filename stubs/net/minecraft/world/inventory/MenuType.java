// Stand-in for the Minecraft/Forge type net.minecraft.world.inventory.MenuType, written from StageBox's calls.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    // host: makes the client menu from the open-screen extra data.
    public T create(int windowId, Inventory inventory, FriendlyByteBuf extraData) {
        return constructor.create(windowId, inventory, extraData);
    }

    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int windowId, Inventory inventory, FriendlyByteBuf extraData);
    }
}
