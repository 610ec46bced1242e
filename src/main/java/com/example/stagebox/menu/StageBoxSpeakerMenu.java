/*
 * Container menu with no item slots that carries a speaker's playback and stage-light settings to
 * the client as integer data slots, and decides when the open screen must close. Server-side
 * constructors take a speaker block entity and its live ContainerData, either directly or through
 * a DJ controller position; disconnectedDj builds a zero-filled menu for a controller with no
 * speaker. The client constructor decodes the open payload and registers a fresh
 * SimpleContainerData of the same size, which menu syncing then fills. Getters read fixed slot
 * indices, some as flags or bit masks, and stillValid checks the interaction block and, in DJ
 * context, the controller's link to this speaker.
 */
package com.example.stagebox.menu;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class StageBoxSpeakerMenu extends AbstractContainerMenu {
    private final Level level;
    private final BlockPos blockPos;
    /**
     * The block the player used to open the menu: the speaker itself for direct opens, the DJ
     * controller otherwise; range and block checks in stillValid use it rather than blockPos.
     */
    private final BlockPos interactionPos;
    private final ContainerData data;
    private final boolean djControllerContext;
    /**
     * False only for disconnectedDj menus or a client payload that says so, which skips the
     * controller-to-speaker link check in stillValid.
     */
    private final boolean connectedSpeaker;

    public StageBoxSpeakerMenu(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        this(containerId, inventory, readClientOpenData(extraData));
    }

    public StageBoxSpeakerMenu(int containerId, Inventory inventory, StageBoxSpeakerBlockEntity blockEntity,
            ContainerData data) {
        this(containerId, inventory, blockEntity.getLevel(), blockEntity.getBlockPos(), blockEntity.getBlockPos(), data, false, true);
    }

    public StageBoxSpeakerMenu(int containerId, Inventory inventory, StageBoxSpeakerBlockEntity blockEntity,
            ContainerData data, BlockPos djControllerPos) {
        this(containerId, inventory, blockEntity.getLevel(), blockEntity.getBlockPos(), djControllerPos, data, true, true);
    }

    /**
     * With no speaker, both positions are the controller's and the data is a local zero-filled
     * container, so every getter reads 0 and isActive is false.
     */
    public static StageBoxSpeakerMenu disconnectedDj(int containerId, Inventory inventory, BlockPos djControllerPos) {
        return new StageBoxSpeakerMenu(
                containerId,
                inventory,
                inventory.player.level(),
                djControllerPos,
                djControllerPos,
                new SimpleContainerData(StageBoxSpeakerBlockEntity.DATA_SLOT_COUNT),
                true,
                false);
    }

    private StageBoxSpeakerMenu(int containerId, Inventory inventory, ClientOpenData openData) {
        this(containerId, inventory, inventory.player.level(), openData.speakerPos(), openData.interactionPos(),
                new SimpleContainerData(StageBoxSpeakerBlockEntity.DATA_SLOT_COUNT), openData.djControllerContext(),
                openData.connectedSpeaker());
    }

    private StageBoxSpeakerMenu(int containerId, Inventory inventory, Level level, BlockPos blockPos,
            BlockPos interactionPos,
            ContainerData data, boolean djControllerContext, boolean connectedSpeaker) {
        super(getMenuType(), containerId);
        this.level = level;
        this.blockPos = blockPos;
        this.interactionPos = interactionPos.immutable();
        this.data = data;
        this.djControllerContext = djControllerContext;
        this.connectedSpeaker = connectedSpeaker;
        // Rejects data with fewer than DATA_SLOT_COUNT slots; the getters read indices up to 26,
        // so that count must be at least 27.
        checkContainerDataCount(data, StageBoxSpeakerBlockEntity.DATA_SLOT_COUNT);
        // Registers the slots for syncing, so server values reach the client's
        // SimpleContainerData.
        addDataSlots(data);
    }

    /**
     * Payload is the speaker position, optionally followed by the DJ flag, the interaction
     * position and the connected flag, read in that order.
     */
    private static ClientOpenData readClientOpenData(FriendlyByteBuf extraData) {
        BlockPos speakerPos = extraData.readBlockPos();
        // Payload with only the speaker position: opened directly at the speaker
        if (!extraData.isReadable()) {
            return new ClientOpenData(speakerPos, speakerPos, false, true);
        }

        boolean djContext = extraData.readBoolean();
        BlockPos interactionPos = extraData.readBlockPos();
        boolean connected = extraData.readBoolean();
        return new ClientOpenData(speakerPos, interactionPos, djContext, connected);
    }

    private static MenuType<StageBoxSpeakerMenu> getMenuType() {
        return StageBox.STAGEBOX_SPEAKER_MENU.get();
    }

    @Override
    public boolean stillValid(Player player) {
        // A connected DJ menu closes if the controller block entity is gone, its network is
        // disconnected, or it now points at a different speaker than blockPos.
        if (djControllerContext && connectedSpeaker) {
            if (!(level.getBlockEntity(interactionPos) instanceof DjControllerBlockEntity controller)
                    || !controller.isNetworkConnected()
                    || !blockPos.equals(controller.getControllerSpeakerPos())) {
                return false;
            }
        }

        if (djControllerContext) {
            if (!(level.getBlockState(interactionPos).getBlock() instanceof DjControllerBlock)) {
                return false;
            }
            // 64 is 8 blocks squared from the controller's centre: 7 blocks away gives 49 and
            // stays open, 9 away gives 81 and closes.
            return player.distanceToSqr(
                    interactionPos.getX() + 0.5D,
                    interactionPos.getY() + 0.5D,
                    interactionPos.getZ() + 0.5D) <= 64.0D;
        }

        // Direct opens use the standard check that the speaker block is still at interactionPos
        // and the player is in range.
        return stillValid(ContainerLevelAccess.create(level, interactionPos), player,
                StageBox.STAGEBOX_SPEAKER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    public boolean isActive() {
        // Flag slots count as set only when exactly 1.
        return data.get(0) == 1;
    }

    public int getVolumePercent() {
        return data.get(1);
    }

    public int getPlaybackTicks() {
        return data.get(2);
    }

    public int getPlayingDurationTicks() {
        return data.get(3);
    }

    public boolean wantsPlayback() {
        return data.get(4) == 1;
    }

    public boolean isAutoPaused() {
        return data.get(5) == 1;
    }

    public int getPlaybackRevision() {
        return data.get(6);
    }

    public StageBoxPlaybackState getPlaybackState() {
        // The playback state id lives in slot 24, after the light slots, and byId turns it into
        // the enum.
        return StageBoxPlaybackState.byId(data.get(24));
    }

    public boolean hasStageLights() {
        return hasLaserLights() || hasDiscoBallLights();
    }

    public boolean hasLaserLights() {
        // Slot 7 is a mask: bit 1 means laser lights, bit 2 disco ball lights, so 3 means both.
        return (data.get(7) & 1) != 0;
    }

    public boolean hasDiscoBallLights() {
        return (data.get(7) & 2) != 0;
    }

    public boolean isLaserActive() {
        // Slot 8 is a mask: bit 1 active, bit 2 synced.
        return (data.get(8) & 1) != 0;
    }

    public boolean isLaserSynced() {
        return (data.get(8) & 2) != 0;
    }

    public int getLaserSpeedPercent() {
        return data.get(9);
    }

    public int getLaserColorRgb() {
        // The laser colour's low half is in slot 10 and its high half in slot 25.
        return unpackRgb(data.get(10), data.get(25));
    }

    public int getLaserEffectMode() {
        return data.get(11);
    }

    public int getLaserBrightnessPercent() {
        return data.get(12);
    }

    public int getLaserBeamSizePercent() {
        return data.get(13);
    }

    public int getLaserBeamRangeBlocks() {
        return data.get(22);
    }

    public int getLaserCount() {
        return data.get(14);
    }

    public boolean isDiscoBallActive() {
        // Slot 15 is a mask: bit 1 active, bit 2 synced, bit 4 wide spread.
        return (data.get(15) & 1) != 0;
    }

    public boolean isDiscoBallSynced() {
        return (data.get(15) & 2) != 0;
    }

    public boolean isDiscoBallWideSpread() {
        return (data.get(15) & 4) != 0;
    }

    public int getDiscoBallSpeedPercent() {
        return data.get(16);
    }

    public int getDiscoBallColorRgb() {
        // The disco ball colour's low half is in slot 17 and its high half in slot 26.
        return unpackRgb(data.get(17), data.get(26));
    }

    public int getDiscoBallEffectMode() {
        return data.get(18);
    }

    public int getDiscoBallBrightnessPercent() {
        return data.get(19);
    }

    public int getDiscoBallBeamSizePercent() {
        return data.get(20);
    }

    public int getDiscoBallBeamRangeBlocks() {
        return data.get(23);
    }

    public int getDiscoBallCount() {
        return data.get(21);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public BlockPos getInteractionPos() {
        return interactionPos;
    }

    public boolean isDjControllerContext() {
        return djControllerContext;
    }

    public boolean hasConnectedSpeaker() {
        return connectedSpeaker;
    }

    // Colour is split across two data slots holding 16 bits each
    private static int unpackRgb(int lowBits, int highBits) {
        // Each half is masked to 16 bits before joining, e.g. low 0x3456 and high 0x0012 give
        // 0x123456.
        return (lowBits & 0xFFFF) | ((highBits & 0xFFFF) << 16);
    }

    /**
     * Values decoded from the client open payload, passed on to the private constructor.
     */
    private record ClientOpenData(BlockPos speakerPos, BlockPos interactionPos, boolean djControllerContext,
            boolean connectedSpeaker) {
    }
}
