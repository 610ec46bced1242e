// Stand-in for the Minecraft/Forge type net.minecraft.server.level.ServerPlayer, written from StageBox's calls.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int containerCounter;
    // host: the client-side twin (made by PlayerList.hostPlaceNewPlayer).
    @Nullable
    public LocalPlayer hostClientPlayer;
    // host: the last menu opened on the server and not yet taken by the launcher (it makes the client menu and screen).
    @Nullable
    public OpenScreen hostPendingScreen;
    // host: set when the server closed the open menu (stillValid false or closeContainer); the launcher closes the screen.
    public boolean hostCloseScreenRequested;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    private int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) {
        return openMenu(provider, (Consumer<FriendlyByteBuf>) buffer -> buffer.writeBlockPos(pos));
    }

    // Makes the server menu, writes the extra data and records the open-screen request for the client side.
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        int windowId = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(windowId, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        extraDataWriter.accept(buffer);
        containerMenu = menu;
        hostCloseScreenRequested = false;
        hostPendingScreen = new OpenScreen(menu.getType(), windowId, provider.getDisplayName(), buffer.toByteArray());
        return OptionalInt.of(windowId);
    }

    // Closes the menu on the server and asks the client to close its screen.
    @Override
    public void closeContainer() {
        doCloseContainer();
        hostCloseScreenRequested = true;
    }

    // What the server does when the client reports a closed screen.
    public void doCloseContainer() {
        if (containerMenu != inventoryMenu) {
            containerMenu.removed(this);
        }
        containerMenu = inventoryMenu;
    }

    // host: the per-tick menu upkeep of the server: closes the menu when stillValid fails, else copies its
    // data slots (16-bit, as on the wire) to the client twin's menu with the same window id.
    // Returns true while a menu is open.
    public boolean hostTickMenu() {
        if (containerMenu == inventoryMenu) {
            return false;
        }
        if (!containerMenu.stillValid(this)) {
            closeContainer();
            return false;
        }
        if (hostClientPlayer != null && hostClientPlayer.containerMenu != hostClientPlayer.inventoryMenu
                && hostClientPlayer.containerMenu.containerId == containerMenu.containerId) {
            containerMenu.hostSyncDataSlotsTo(hostClientPlayer.containerMenu);
        }
        return true;
    }

    // host: moves this player and its client twin.
    public void hostMoveTo(double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
        if (hostClientPlayer != null) {
            hostClientPlayer.moveTo(x, y, z, yRot, xRot);
        }
    }

    // host: breaking a block as a survival player does: playerWillDestroy, then removeBlock. Returns true if removed.
    public boolean hostBreakBlock(BlockPos pos) {
        ServerLevel level = serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, this);
        boolean removed = level.removeBlock(pos, false);
        if (removed) {
            destroyed.getBlock().destroy(level, pos, destroyed);
        }
        return removed;
    }

    // host: right-click on a block without an item (server side).
    public InteractionResult hostUseBlock(BlockHitResult hit) {
        return serverLevel().getBlockState(hit.getBlockPos()).useWithoutItem(serverLevel(), this, hit);
    }

    // host: an open-screen request (what ClientboundOpenScreenPacket carries, plus Forge's extra data).
    public record OpenScreen(MenuType<?> menuType, int windowId, Component title, byte[] extraData) {
        public FriendlyByteBuf extraDataBuffer() {
            FriendlyByteBuf buffer = new FriendlyByteBuf();
            buffer.writeBytes(extraData);
            return buffer;
        }
    }
}
