// Stand-in for what Forge and Minecraft do to start StageBox and run a world, written from StageBox's needs.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Starts the mod as Forge does (the @Mod class and the named @Mod.EventBusSubscriber classes, registration,
 * common and client setup, client registration events, resource reload), makes a server level mirrored by a
 * client level with one player, and offers what a player does. The mod is loaded once per JVM; each
 * {@link #start} makes a new world.
 */
public final class Launcher {
    public static final String MOD_ID = "stagebox";
    private static final String MOD_CLASS = "com.example.stagebox.StageBox";
    private static final String[] SUBSCRIBERS = {"com.example.stagebox.client.StageBoxClient",
            "com.example.stagebox.client.StageBoxClient$ForgeEvents"};

    private static FMLJavaModLoadingContext context;
    private static RegisterColorHandlersEvent.Block blockColors;
    private static RegisterColorHandlersEvent.Item itemColors;
    private static List<PreparableReloadListener> reloadListeners;
    private static List<ItemStack> buildingBlocksEntries;
    private static Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers;
    private static Launcher current;

    public final Minecraft minecraft = Minecraft.getInstance();
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel serverLevel = new ServerLevel(server, Level.OVERWORLD);
    public final ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
    public final ServerPlayer serverPlayer;
    public final LocalPlayer player;
    private float partialTick;

    private Launcher() {
        serverLevel.hostPairClient(clientLevel);
        serverPlayer = server.getPlayerList().hostPlaceNewPlayer(serverLevel, clientLevel,
                new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes()), "Dev"));
        player = serverPlayer.hostClientPlayer;
        minecraft.level = clientLevel;
        minecraft.player = player;
        minecraft.cameraEntity = player;
        move(0.5, 64, 0.5);
    }

    /** Loads the mod the first time (the game dir is fixed then), and makes a new world with one player. */
    public static synchronized Launcher start(Path gameDir) {
        if (context == null) {
            if (System.getProperty(FMLPaths.GAME_DIR_PROPERTY) == null) {
                System.setProperty(FMLPaths.GAME_DIR_PROPERTY, gameDir.toAbsolutePath().toString());
            }
            loadMod();
        }
        if (current != null) {
            current.close();
        }
        current = new Launcher();
        return current;
    }

    private static void loadMod() {
        context = new FMLJavaModLoadingContext(MOD_ID);
        try {
            Class.forName(MOD_CLASS).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            for (String subscriber : SUBSCRIBERS) {
                context.registerEventBusSubscriber(Class.forName(subscriber), Dist.CLIENT);
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not load the mod " + MOD_CLASS, exception);
        }
        var modBus = context.getModEventBus();
        RegisterEvent.fireAll(modBus);
        modBus.post(new FMLCommonSetupEvent());
        // Tab contents are gathered once, for the building blocks tab only, whereas Forge posts
        // this event for each tab whenever the tabs are rebuilt.
        BuildCreativeModeTabContentsEvent tabContents = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.BUILDING_BLOCKS);
        modBus.post(tabContents);
        buildingBlocksEntries = tabContents.getEntries();

        Minecraft minecraft = Minecraft.getInstance();
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent(minecraft.particleEngine));
        RegisterClientReloadListenersEvent reloadEvent = new RegisterClientReloadListenersEvent();
        modBus.post(reloadEvent);
        reloadListeners = reloadEvent.getListeners();
        blockColors = new RegisterColorHandlersEvent.Block();
        modBus.post(blockColors);
        itemColors = new RegisterColorHandlersEvent.Item();
        modBus.post(itemColors);
        modBus.post(new FMLClientSetupEvent());

        ClasspathResourceManager resources = new ClasspathResourceManager();
        reloadListeners.forEach(listener -> listener.reload(resources));
        minecraft.particleEngine.setSpriteSources(resources, type -> ForgeRegistry.of(Registries.PARTICLE_TYPE).getKey(type));
        renderers = BlockEntityRenderers.createRenderers(new BlockEntityRendererProvider.Context(minecraft.font));
        // Posted once, when the mod loads, although each start makes a new server; Forge posts it
        // every time a server starts.
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
    }

    public static List<PreparableReloadListener> reloadListeners() {
        return reloadListeners;
    }

    public static List<ItemStack> buildingBlocksEntries() {
        return buildingBlocksEntries;
    }

    public static RegisterColorHandlersEvent.Block blockColors() {
        return blockColors;
    }

    public static RegisterColorHandlersEvent.Item itemColors() {
        return itemColors;
    }

    public static Block block(String id) {
        return (Block) ForgeRegistry.of(Registries.BLOCK).getValue(ResourceLocation.fromNamespaceAndPath(MOD_ID, id));
    }

    public static Item item(String id) {
        return (Item) ForgeRegistry.of(Registries.ITEM).getValue(ResourceLocation.fromNamespaceAndPath(MOD_ID, id));
    }

    /** Moves the player (and the camera) to a position. */
    public void move(double x, double y, double z) {
        serverPlayer.hostMoveTo(x, y, z, serverPlayer.getYRot(), 0.0F);
        minecraft.gameRenderer.getMainCamera().setPosition(player.getEyePosition());
    }

    /** Places a block item at pos, the block facing the given direction (the player looks the other way). */
    public boolean place(String itemId, BlockPos pos, Direction facing) {
        return place(itemId, pos, facing, Direction.UP);
    }

    /** Places a block item at pos as if clicked on the given face of the block behind that face. */
    public boolean place(String itemId, BlockPos pos, Direction facing, Direction clickedFace) {
        Item item = item(itemId);
        if (!(item instanceof BlockItem blockItem)) {
            throw new IllegalArgumentException("No block item " + itemId);
        }
        serverPlayer.hostMoveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), facing.getOpposite().toYRot(), 0.0F);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), clickedFace, pos, false);
        // Places from a new stack rather than from the stack in the player's hand, which the game
        // would use.
        return blockItem.place(new BlockPlaceContext(serverPlayer, InteractionHand.MAIN_HAND, new ItemStack(item), hit)).consumesAction();
    }

    /** Right-clicks a block: the client side first, then the server side. */
    public InteractionResult use(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Both sides run at once inside this call, whereas the game sends the server side as a
        // packet from the client.
        player.hostUseBlock(hit);
        return serverPlayer.hostUseBlock(hit);
    }

    /** Breaks a block as a survival player does. */
    public boolean breakBlock(BlockPos pos) {
        return serverPlayer.hostBreakBlock(pos);
    }

    /** Runs n game ticks: server, packets, block and menu changes to the client, client, sound, particles, screen. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tickOnce();
        }
    }

    private void tickOnce() {
        SimpleChannel.channels().forEach(channel -> channel.deliverPending(serverPlayer, clientLevel.dimension()));
        serverLevel.tick();
        // Only END-phase level and client tick events are posted in this loop, whereas Forge also
        // posts a START-phase event before each tick.
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, serverLevel));
        serverLevel.sendChangesToClient();
        openOrCloseScreen();
        clientLevel.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        minecraft.getSoundManager().tick();
        minecraft.particleEngine.tick();
        if (minecraft.screen != null) {
            minecraft.screen.tick();
        }
    }

    private void openOrCloseScreen() {
        if (serverPlayer.hostCloseScreenRequested) {
            serverPlayer.hostCloseScreenRequested = false;
            player.clientSideCloseContainer();
            minecraft.setScreen(null);
        }
        ServerPlayer.OpenScreen open = serverPlayer.hostPendingScreen;
        if (open != null) {
            serverPlayer.hostPendingScreen = null;
            AbstractContainerMenu menu = open.menuType().create(open.windowId(), player.getInventory(), open.extraDataBuffer());
            serverPlayer.containerMenu.hostSyncDataSlotsTo(menu);
            MenuScreens.create(open.menuType(), minecraft, menu, player.getInventory(), open.title());
        }
    }

    public Screen screen() {
        return minecraft.screen;
    }

    /** Clicks the widget of the open screen with this label (exact, else the first containing it). */
    public boolean click(String label) {
        return screen() != null && screen().hostClick(label);
    }

    /** Moves the slider whose label contains this text to value (0..1). */
    public boolean slide(String label, double value) {
        AbstractWidget widget = screen() == null ? null : screen().hostFindWidget(label);
        return widget instanceof AbstractSliderButton slider && screen().hostMoveSlider(slider, value);
    }

    /** Types text into the first visible edit box of the open screen. */
    public boolean type(String text) {
        for (AbstractWidget widget : screen() == null ? List.<AbstractWidget>of() : screen().hostWidgets()) {
            if (widget instanceof EditBox box && box.visible) {
                screen().hostType(box, text);
                return true;
            }
        }
        return false;
    }

    /** The text the open screen draws, a line per row, or an empty list without a screen. */
    public List<String> screenText() {
        return screen() == null ? List.of() : screen().hostRender().getTextLines();
    }

    /** Renders a frame from the camera: the world-stage events and every block entity renderer; returns the counts. */
    public MultiBufferSource.BufferSource renderFrame() {
        // Every frame uses a partial tick of 0.5, whereas the game passes the fraction of the
        // current tick that has elapsed.
        partialTick = 0.5F;
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.reset();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().getPosition();
        Frustum frustum = new Frustum();
        PoseStack poseStack = new PoseStack();
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, partialTick,
                minecraft.gameRenderer.getMainCamera(), frustum));
        for (BlockEntity blockEntity : new ArrayList<>(clientLevel.hostBlockEntities())) {
            BlockEntityRenderer<?> renderer = renderers.get(blockEntity.getType());
            if (renderer != null) {
                BlockEntityRenderers.render(renderer, blockEntity, partialTick, poseStack, buffers, camera, LightTexture.FULL_BRIGHT);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, poseStack,
                partialTick, minecraft.gameRenderer.getMainCamera(), frustum));
        buffers.endBatch();
        return buffers;
    }

    /** Leaves the world: last packets, the screen closes, both levels unload. */
    public void close() {
        SimpleChannel.channels().forEach(channel -> channel.deliverPending(serverPlayer, clientLevel.dimension()));
        minecraft.setScreen(null);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(clientLevel));
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(serverLevel));
        clientLevel.hostUnloadBlockEntities();
        serverLevel.hostUnloadBlockEntities();
        minecraft.getSoundManager().stopAll();
        minecraft.particleEngine.clearParticles();
        if (current == this) {
            current = null;
        }
    }
}
