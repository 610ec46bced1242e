// Stand-in for the Minecraft/Forge type net.minecraft.client.player.LocalPlayer, written from StageBox's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class LocalPlayer extends AbstractClientPlayer {
    // host: the server-side twin.
    @Nullable
    public ServerPlayer hostServerPlayer;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    public ClientLevel clientLevel() {
        return (ClientLevel) level();
    }

    // Closing the screen: the server closes its menu too (the close packet), then the client's.
    @Override
    public void closeContainer() {
        if (hostServerPlayer != null) {
            hostServerPlayer.doCloseContainer();
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
    }

    // host: right-click on a block without an item (client side).
    public InteractionResult hostUseBlock(BlockHitResult hit) {
        return clientLevel().getBlockState(hit.getBlockPos()).useWithoutItem(clientLevel(), this, hit);
    }
}
