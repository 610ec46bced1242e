/*
 * Container menu with no item slots for a group of LED screen blocks, tracking the group's root
 * position and the block actually clicked, and syncing colour, mode, speed, brightness, text
 * scale, power and speaker sync through data slots. Server-side constructors wrap the root block
 * entity's ContainerData, optionally with a different opened position. The client constructor
 * reads the positions from the payload and registers a fresh SimpleContainerData that syncing
 * fills. stillValid keeps the screen open only while the player is near the clicked block and that
 * block is still part of the same screen group.
 */
package com.example.stagebox.menu;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class StageLedScreenMenu extends AbstractContainerMenu {
    private final Level level;
    private final BlockPos blockPos;
    /**
     * The clicked block, which may differ from blockPos (the group root) on multi-block screens.
     */
    private final BlockPos openedPos;
    private final ContainerData data;

    public StageLedScreenMenu(int containerId, Inventory inventory, FriendlyByteBuf extraData) {
        this(containerId, inventory, inventory.player.level(), readOpenData(extraData),
                new SimpleContainerData(StageLedScreenBlockEntity.DATA_SLOT_COUNT));
    }

    public StageLedScreenMenu(int containerId, Inventory inventory, StageLedScreenBlockEntity blockEntity,
            ContainerData data) {
        // Opened directly at the root block, so root and opened positions match.
        this(containerId, inventory, blockEntity, data, blockEntity.getBlockPos());
    }

    public StageLedScreenMenu(int containerId, Inventory inventory, StageLedScreenBlockEntity blockEntity,
            ContainerData data, BlockPos openedPos) {
        this(containerId, inventory, blockEntity.getLevel(), blockEntity.getBlockPos(), openedPos, data);
    }

    private StageLedScreenMenu(int containerId, Inventory inventory, Level level, MenuOpenData openData,
            ContainerData data) {
        this(containerId, inventory, level, openData.rootPos(), openData.openedPos(), data);
    }

    private StageLedScreenMenu(int containerId, Inventory inventory, Level level, BlockPos blockPos, BlockPos openedPos,
            ContainerData data) {
        super(getMenuType(), containerId);
        this.level = level;
        this.blockPos = blockPos;
        this.openedPos = openedPos;
        this.data = data;

        // The getters read slots 0 to 6, so DATA_SLOT_COUNT must be at least 7.
        checkContainerDataCount(data, StageLedScreenBlockEntity.DATA_SLOT_COUNT);
        addDataSlots(data);
    }

    private static MenuType<StageLedScreenMenu> getMenuType() {
        return StageBox.STAGE_LED_SCREEN_MENU.get();
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the clicked block, not the root, so a wide screen
        // can be used from its far end.
        if (player.distanceToSqr(openedPos.getX() + 0.5D, openedPos.getY() + 0.5D,
                openedPos.getZ() + 0.5D) > 64.0D) {
            return false;
        }

        BlockState openedState = level.getBlockState(openedPos);
        // hasProperty guards the later getValue calls, which throw when the property is missing.
        if (!openedState.is(StageBox.STAGE_LED_SCREEN.get()) || !openedState.hasProperty(StageLedScreenBlock.FACING)) {
            return false;
        }

        BlockState rootState = level.getBlockState(blockPos);
        if (!rootState.is(StageBox.STAGE_LED_SCREEN.get()) || !rootState.hasProperty(StageLedScreenBlock.FACING)) {
            return false;
        }

        // Opened and root blocks must face the same way to count as one screen.
        if (openedState.getValue(StageLedScreenBlock.FACING) != rootState.getValue(StageLedScreenBlock.FACING)) {
            return false;
        }

        if (!(level.getBlockEntity(openedPos) instanceof StageLedScreenBlockEntity openedScreen)) {
            return false;
        }

        // The opened block must still belong to the screen group rooted at blockPos
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = openedScreen.getCachedGroupInfo();
        // Null group info, e.g. not yet computed, closes the menu.
        return groupInfo != null && groupInfo.rootPos().equals(blockPos);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public BlockPos getOpenedPos() {
        return openedPos;
    }

    public int getColorRgb() {
        // The colour sits whole in one slot.
        return data.get(0);
    }

    public int getMode() {
        return data.get(1);
    }

    public int getSpeedPercent() {
        return data.get(2);
    }

    public int getBrightnessPercent() {
        return data.get(3);
    }

    public int getTextScalePercent() {
        return data.get(4);
    }

    public boolean isScreenOn() {
        // Any nonzero value counts as on.
        return data.get(5) != 0;
    }

    public boolean isSyncWithSpeaker() {
        return data.get(6) != 0;
    }

    private static MenuOpenData readOpenData(FriendlyByteBuf extraData) {
        BlockPos rootPos = extraData.readBlockPos();
        // The second position is read only if a full long (8 bytes) remains; a payload with just
        // one position makes opened equal the root.
        BlockPos openedPos = extraData.readableBytes() >= Long.BYTES ? extraData.readBlockPos() : rootPos;
        return new MenuOpenData(rootPos, openedPos);
    }

    /**
     * Root and clicked positions decoded from the client open payload.
     */
    private record MenuOpenData(BlockPos rootPos, BlockPos openedPos) {
    }
}
