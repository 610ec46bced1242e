/*
 * Wires client-only behaviour into Forge. On the mod bus it registers block entity renderers,
 * particle providers, a reload listener, speaker wire tint handlers and menu screens. The nested
 * ForgeEvents class handles tick, render-stage and level-unload events on the game bus. Startup
 * registration comes first. The runtime handlers then drive shared static managers (speaker sound,
 * parrot dance, pixel lights, spotlights, smoke, sparks), which are ticked, rendered from and
 * finally cleared when a client level unloads.
 */
package com.example.stagebox.client;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
import com.example.stagebox.client.particle.SmokeMachineClientManager;
import com.example.stagebox.client.particle.SparkFountainClientManager;
import com.example.stagebox.client.particle.StageBoxSmokeParticle;
import com.example.stagebox.client.particle.StageBoxSparkParticle;
import com.example.stagebox.client.renderer.DjControllerBlockEntityRenderer;
import com.example.stagebox.client.renderer.PixelLightBatchRenderer;
import com.example.stagebox.client.renderer.StageBoxSpeakerBlockEntityRenderer;
import com.example.stagebox.client.renderer.StageLedScreenBlockEntityRenderer;
import com.example.stagebox.client.renderer.StageLightBlockEntityRenderer;
import com.example.stagebox.client.renderer.TrackingSpotlightBlockEntityRenderer;
import com.example.stagebox.client.renderer.TrackingSpotlightClientLighting;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.client.screen.StageLedScreenScreen;
import com.example.stagebox.client.sound.StageBoxParrotDanceManager;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundManager;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.SpeakerWireColors;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Subscribed on the MOD bus with value Dist.CLIENT, so these handlers are registered only on the
 * client distribution and never on a dedicated server.
 */
@Mod.EventBusSubscriber(modid = "stagebox", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StageBoxClient {
    private StageBoxClient() {}

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each call pairs a block entity type, resolved from its registry object, with the
        // constructor of the renderer that will draw every block entity of that type.
        event.registerBlockEntityRenderer(
                StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get(),
                StageBoxSpeakerBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                StageBox.STAGE_LIGHT_BLOCK_ENTITY.get(),
                StageLightBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                StageBox.STAGE_LED_SCREEN_BLOCK_ENTITY.get(),
                StageLedScreenBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                StageBox.TRACKING_SPOTLIGHT_BLOCK_ENTITY.get(),
                TrackingSpotlightBlockEntityRenderer::new
        );
        event.registerBlockEntityRenderer(
                StageBox.DJ_CONTROLLER_BLOCK_ENTITY.get(),
                DjControllerBlockEntityRenderer::new
        );
    }

    @SubscribeEvent
    public static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // registerSpriteSet hands the particle type's sprite set to each provider constructor, so
        // the provider can take its textures from that set when it creates particles.
        event.registerSpriteSet(
                StageBox.STAGEBOX_SMOKE_PARTICLE.get(),
                StageBoxSmokeParticle.Provider::new
        );
        event.registerSpriteSet(
                StageBox.SPARK_PARTICLE.get(),
                StageBoxSparkParticle.Provider::new
        );
    }

    @SubscribeEvent
    public static void registerClientReloadListeners(RegisterClientReloadListenersEvent event) {
        // Registering the shared INSTANCE makes the client rerun it on every resource reload, not
        // only at startup.
        event.registerReloadListener(DjControllerAnimatedModelReloadListener.INSTANCE);
    }

    @SubscribeEvent
    public static void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // One handler serves every speaker wire block. Tint index 1 always gets the same fixed
        // color. Index 0 uses the block's own wire color looked up through SpeakerWireColors. Any
        // other index returns 0xFFFFFF, which leaves the texture as drawn because tints multiply
        // it. Example: a quad with tintIndex 0 on a wire block reads wireBlock.getColor() and
        // returns its RGB.
        event.register(
                (state, level, pos, tintIndex) -> {
                    if (tintIndex == 1) {
                        return 0xB87333;
                    }
                    if (tintIndex == 0 && state.getBlock() instanceof SpeakerWireBlock wireBlock) {
                        return SpeakerWireColors.getRgb(wireBlock.getColor());
                    }
                    return 0xFFFFFF;
                },
                StageBox.SPEAKER_WIRES.values().stream()
                        .map(registry -> registry.get())
                        .toArray(SpeakerWireBlock[]::new)
        );
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Uses the same mapping as the block handler, but reaches the wire block through the
        // stack's BlockItem, so a wire in the inventory is tinted like the placed wire.
        event.register(
                (stack, tintIndex) -> {
                    if (tintIndex == 1) {
                        return 0xB87333;
                    }
                    if (tintIndex == 0 && stack.getItem() instanceof BlockItem blockItem
                            && blockItem.getBlock() instanceof SpeakerWireBlock wireBlock) {
                        return SpeakerWireColors.getRgb(wireBlock.getColor());
                    }
                    return 0xFFFFFF;
                },
                StageBox.SPEAKER_WIRE_ITEMS.values().stream()
                        .map(registry -> registry.get())
                        .toArray(Item[]::new)
        );
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the screen registration to the main thread, because client setup
        // handlers can run in parallel with other mods.
        event.enqueueWork(() -> {
            // Binds the menu type to a screen factory, so when this menu is opened the client
            // builds the matching screen.
            MenuScreens.register(
                    StageBox.STAGEBOX_SPEAKER_MENU.get(),
                    (menu, playerInventory, title) -> new StageBoxSpeakerScreen(menu, playerInventory, title)
            );
            MenuScreens.register(
                    StageBox.STAGE_LED_SCREEN_MENU.get(),
                    (menu, playerInventory, title) -> new StageLedScreenScreen(menu, playerInventory, title)
            );
        });
    }

    /**
     * No bus is named, so this class listens on the default Forge game bus, where the tick, render
     * and level events below are posted.
     */
    @Mod.EventBusSubscriber(modid = "stagebox", value = Dist.CLIENT)
    public static final class ForgeEvents {
        private ForgeEvents() {}

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Client tick events fire in both START and END phases. Checking for END runs the
            // managers once per tick instead of twice.
            if (event.phase == TickEvent.Phase.END) {
                StageBoxSpeakerSoundManager.tick();
                StageBoxParrotDanceManager.tick();
            }
        }

        @SubscribeEvent
        public static void onRenderLevelStage(RenderLevelStageEvent event) {
            // This handler receives every render stage event and passes each one to both calls.
            // Spotlight lighting is prepared before the pixel light renderer runs for the same
            // event.
            TrackingSpotlightClientLighting.prepareFrame(event);
            PixelLightBatchRenderer.render(event);
        }

        @SubscribeEvent
        public static void onLevelUnload(LevelEvent.Unload event) {
            // Unload also fires for server levels in singleplayer. The isClientSide check keeps
            // those unloads from wiping client state. The speaker sound and parrot managers are
            // cleared entirely, while the other managers are cleared only for the level being
            // unloaded.
            if (event.getLevel() instanceof Level level && level.isClientSide) {
                StageBoxSpeakerSoundManager.clearAll();
                StageBoxParrotDanceManager.clear();
                PixelLightBatchRenderer.clear(level);
                PixelLightNetworkManager.clearLevel(level);
                TrackingSpotlightClientLighting.clear(level);
                SmokeMachineClientManager.clear(level);
                SparkFountainClientManager.clear(level);
            }
        }
    }
}
