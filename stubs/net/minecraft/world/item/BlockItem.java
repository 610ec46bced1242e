// Stand-in for the Minecraft/Forge type net.minecraft.world.item.BlockItem, written from StageBox's calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    // host (also vanilla): placing the item: the target must be replaceable, getStateForPlacement (null = refused),
    // nothing in the way, setBlock, then setPlacedBy.
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.getStateForPlacement(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (state == null || !level.isUnobstructed(state, pos, CollisionContext.empty())) {
            return InteractionResult.FAIL;
        }
        if (!level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) {
            return InteractionResult.FAIL;
        }
        BlockState placed = level.getBlockState(pos);
        if (placed.is(block)) {
            block.setPlacedBy(level, pos, placed, context.getPlayer(), context.getItemInHand());
        }
        // Unlike Minecraft, the stack is never shrunk, no sound plays and canSurvive is not
        // checked before placing.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
