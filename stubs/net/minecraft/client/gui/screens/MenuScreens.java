// Stand-in for the Minecraft/Forge type net.minecraft.client.gui.screens.MenuScreens, written from StageBox's calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    public static <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    // host: makes the screen registered for type around the client menu (already made from the MenuType factory),
    // sets it as the player's containerMenu and opens it with minecraft.setScreen. Returns null if none is registered.
    @SuppressWarnings("unchecked")
    public static Screen create(MenuType<?> type, Minecraft minecraft, AbstractContainerMenu menu, Inventory inventory, Component title) {
        ScreenConstructor<AbstractContainerMenu, ?> constructor = (ScreenConstructor<AbstractContainerMenu, ?>) SCREENS.get(type);
        if (constructor == null) {
            return null;
        }
        Screen screen = constructor.create(menu, inventory, title);
        if (minecraft.player != null) {
            minecraft.player.containerMenu = menu;
        }
        minecraft.setScreen(screen);
        return screen;
    }
}
