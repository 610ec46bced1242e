// Stand-in for the Minecraft/Forge type net.minecraft.world.entity.player.Player, written from StageBox's calls.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    // host: game mode flags.
    public boolean hostCreative;
    public boolean hostSpectator;
    // host: messages given to displayClientMessage, in order.
    public final List<DisplayedMessage> hostMessages = new ArrayList<>();

    public Player(Level level, GameProfile gameProfile) {
        super(level, 0.6F, 1.8F, 20.0F);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public float getEyeHeight() {
        // A fixed standing height, unlike Minecraft's player, whose eye height drops when
        // crouching or swimming.
        return 1.62F;
    }

    public boolean isCreative() {
        return hostCreative;
    }

    @Override
    public boolean isSpectator() {
        return hostSpectator;
    }

    /**
     * The message is only recorded in hostMessages. Nothing is shown on screen or sent to a
     * client.
     */
    public void displayClientMessage(Component message, boolean actionBar) {
        hostMessages.add(new DisplayedMessage(message, actionBar));
    }

    public void closeContainer() {
        this.containerMenu = this.inventoryMenu;
    }

    // host: one message shown to the player.
    public record DisplayedMessage(Component message, boolean actionBar) {
    }
}
