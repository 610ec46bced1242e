/*
 * Declares and registers every game object of the StageBox mod with Forge: blocks, block items,
 * block entity types, two particle types, two menu types and a creative tab. Each goes through a
 * deferred register, and the register runs its suppliers only when its registry event fires. The
 * constructor attaches those registers to the mod event bus, registers networking and the common
 * config, and puts the instance on the Forge game bus. Static fields initialize in source order,
 * so the registers and the speaker-wire maps must stay above the helper calls that fill them. At
 * the end of each server level tick it hands pending work to the pixel light, speaker wire and
 * speaker playback managers in a fixed order.
 */
package com.example.stagebox;

import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.DjControllerPartBlock;
import com.example.stagebox.block.DjControllerVariant;
import com.example.stagebox.block.PixelLightBlock;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageBoxSpeakerPartBlock;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.StageLedScreenPartBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.menu.StageLedScreenMenu;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * Uses MODID, so the loader's mod id and the namespace of every registry entry below, such as
 * stagebox:pixel_light, come from one constant.
 */
@Mod(StageBox.MODID)
public class StageBox
{
    public static final String MODID = "stagebox";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Sixteen colors, one per DyeColor constant, setting the order in which wire items appear in
     * both creative tab listings. Every color here has a matching registerSpeakerWire call below,
     * so the lookups in those loops always find an entry.
     */
    public static final DyeColor[] SPEAKER_WIRE_COLOR_ORDER = { DyeColor.BLACK, DyeColor.RED, DyeColor.BLUE, DyeColor.GREEN, DyeColor.YELLOW,
            DyeColor.WHITE, DyeColor.ORANGE, DyeColor.PINK, DyeColor.PURPLE, DyeColor.CYAN, DyeColor.LIME, DyeColor.LIGHT_BLUE,
            DyeColor.MAGENTA, DyeColor.GRAY, DyeColor.LIGHT_GRAY, DyeColor.BROWN };
    /**
     * Filled as a side effect of registerSpeakerWire during static initialization. These maps must
     * be declared above the wire fields that call that helper, otherwise they would still be null
     * when put runs.
     */
    public static final Map<DyeColor, RegistryObject<Block>> SPEAKER_WIRES = new EnumMap<>(DyeColor.class);
    /**
     * Wire items keyed by color and read by both creative tab loops; each item shares its registry
     * id with its wire block.
     */
    public static final Map<DyeColor, RegistryObject<Item>> SPEAKER_WIRE_ITEMS = new EnumMap<>(DyeColor.class);

    /**
     * Each deferred register collects name and supplier pairs under the stagebox namespace.
     * Nothing is constructed until the register is attached to the mod bus in the constructor and
     * Forge fires its registry event.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MODID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MODID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MODID);
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, MODID);
    /**
     * Creative tabs are registered through the vanilla registry key rather than a Forge registry
     * handle like the other registers.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * The speaker gives light level 8 while its ACTIVE state property is true and 0 otherwise.
     * Strength sets hardness 2.0 and blast resistance 6.0, and noOcclusion stops it from hiding
     * adjacent block faces.
     */
    public static final RegistryObject<Block> STAGEBOX_SPEAKER = BLOCKS.register("stagebox_speaker",
            () -> new StageBoxSpeakerBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 6.0f)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(StageBoxSpeakerBlock.ACTIVE) ? 8 : 0)
                    .sound(SoundType.WOOD)));

    /**
     * Part block with the speaker's look and strength but no light function. No item or block
     * entity type is registered for it here, so it appears in neither creative tab listing.
     */
    public static final RegistryObject<Block> STAGEBOX_SPEAKER_PART = BLOCKS.register("stagebox_speaker_part",
            () -> new StageBoxSpeakerPartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(2.0f, 6.0f)
                    .noOcclusion()
                    .sound(SoundType.WOOD)));

    /**
     * Laser and disco ball share StageLightBlock and differ in the StageLightType passed after the
     * properties, in map color, and in active light level: 10 for the laser, 8 for the disco ball.
     */
    public static final RegistryObject<Block> STAGE_LASER_LIGHT = BLOCKS.register("stage_laser_light",
            () -> new StageLightBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.5f, 4.0f)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(StageLightBlock.ACTIVE) ? 10 : 0)
                    .sound(SoundType.METAL), StageLightType.LASER));

    public static final RegistryObject<Block> DISCO_BALL_LIGHT = BLOCKS.register("disco_ball_light",
            () -> new StageLightBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.5f, 4.0f)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(StageLightBlock.ACTIVE) ? 8 : 0)
                    .sound(SoundType.METAL), StageLightType.DISCO_BALL));

    /**
     * The LED screen emits light level 2 in every state, because its lambda ignores the state
     * argument.
     */
    public static final RegistryObject<Block> STAGE_LED_SCREEN = BLOCKS.register("stage_led_screen",
            () -> new StageLedScreenBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.8f, 6.0f)
                    .noOcclusion()
                    .lightLevel(state -> 2)
                    .sound(SoundType.METAL)));

    /**
     * Screen part block: same strength as the screen but no light function and no item.
     */
    public static final RegistryObject<Block> STAGE_LED_SCREEN_PART = BLOCKS.register("stage_led_screen_part",
            () -> new StageLedScreenPartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(1.8f, 6.0f)
                    .noOcclusion()
                    .sound(SoundType.METAL)));

    /**
     * No lightLevel function is given, so the pixel light emits no block light whatever its state.
     */
    public static final RegistryObject<Block> PIXEL_LIGHT = BLOCKS.register("pixel_light",
            () -> new PixelLightBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(0.8f, 3.0f)
                    .noOcclusion()
                    .sound(SoundType.GLASS)));

    /**
     * Lit at level 8 only while the ACTIVE state property is true, like the speaker.
     */
    public static final RegistryObject<Block> TRACKING_SPOTLIGHT = BLOCKS.register("tracking_spotlight",
            () -> new TrackingSpotlightBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.8f, 5.0f)
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(TrackingSpotlightBlock.ACTIVE) ? 8 : 0)
                    .sound(SoundType.METAL)));

    /**
     * The smoke machine gives off no block light.
     */
    public static final RegistryObject<Block> SMOKE_MACHINE = BLOCKS.register("smoke_machine",
            () -> new SmokeMachineBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.8f, 5.0f)
                    .noOcclusion()
                    .sound(SoundType.METAL)));

    /**
     * Each call registers a block and an item under the color's wire id and records both in the
     * color maps, while the field keeps a direct handle on the block.
     */
    public static final RegistryObject<Block> BLACK_SPEAKER_WIRE = registerSpeakerWire(DyeColor.BLACK);
    public static final RegistryObject<Block> RED_SPEAKER_WIRE = registerSpeakerWire(DyeColor.RED);
    public static final RegistryObject<Block> BLUE_SPEAKER_WIRE = registerSpeakerWire(DyeColor.BLUE);
    public static final RegistryObject<Block> GREEN_SPEAKER_WIRE = registerSpeakerWire(DyeColor.GREEN);
    public static final RegistryObject<Block> YELLOW_SPEAKER_WIRE = registerSpeakerWire(DyeColor.YELLOW);
    public static final RegistryObject<Block> WHITE_SPEAKER_WIRE = registerSpeakerWire(DyeColor.WHITE);
    public static final RegistryObject<Block> ORANGE_SPEAKER_WIRE = registerSpeakerWire(DyeColor.ORANGE);
    public static final RegistryObject<Block> PINK_SPEAKER_WIRE = registerSpeakerWire(DyeColor.PINK);
    public static final RegistryObject<Block> PURPLE_SPEAKER_WIRE = registerSpeakerWire(DyeColor.PURPLE);
    public static final RegistryObject<Block> CYAN_SPEAKER_WIRE = registerSpeakerWire(DyeColor.CYAN);
    public static final RegistryObject<Block> LIME_SPEAKER_WIRE = registerSpeakerWire(DyeColor.LIME);
    public static final RegistryObject<Block> LIGHT_BLUE_SPEAKER_WIRE = registerSpeakerWire(DyeColor.LIGHT_BLUE);
    public static final RegistryObject<Block> MAGENTA_SPEAKER_WIRE = registerSpeakerWire(DyeColor.MAGENTA);
    public static final RegistryObject<Block> GRAY_SPEAKER_WIRE = registerSpeakerWire(DyeColor.GRAY);
    public static final RegistryObject<Block> LIGHT_GRAY_SPEAKER_WIRE = registerSpeakerWire(DyeColor.LIGHT_GRAY);
    public static final RegistryObject<Block> BROWN_SPEAKER_WIRE = registerSpeakerWire(DyeColor.BROWN);

    /**
     * Shares strength 1.8 and 5.0 and metal sound with the spotlight, smoke machine and
     * controllers.
     */
    public static final RegistryObject<Block> SPARK_FOUNTAIN = BLOCKS.register("spark_fountain",
            () -> new SparkFountainBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.8f, 5.0f)
                    .noOcclusion()
                    .sound(SoundType.METAL)));
    /**
     * Ten controller variants, each registered under its variant's registry id with identical
     * properties. DJ_CONTROLLER_BLOCKS gathers them in this order.
     */
    public static final RegistryObject<Block> DJ_CONTROLLER = registerDjControllerBlock(DjControllerVariant.ORIGINAL);
    public static final RegistryObject<Block> DJ_CONTROLLER_BLUE = registerDjControllerBlock(DjControllerVariant.BLUE);
    public static final RegistryObject<Block> DJ_CONTROLLER_CYAN = registerDjControllerBlock(DjControllerVariant.CYAN);
    public static final RegistryObject<Block> DJ_CONTROLLER_GREEN = registerDjControllerBlock(DjControllerVariant.GREEN);
    public static final RegistryObject<Block> DJ_CONTROLLER_ORANGE = registerDjControllerBlock(DjControllerVariant.ORANGE);
    public static final RegistryObject<Block> DJ_CONTROLLER_PINK = registerDjControllerBlock(DjControllerVariant.PINK);
    public static final RegistryObject<Block> DJ_CONTROLLER_PURPLE = registerDjControllerBlock(DjControllerVariant.PURPLE);
    public static final RegistryObject<Block> DJ_CONTROLLER_RED = registerDjControllerBlock(DjControllerVariant.RED);
    public static final RegistryObject<Block> DJ_CONTROLLER_WHITE = registerDjControllerBlock(DjControllerVariant.WHITE);
    public static final RegistryObject<Block> DJ_CONTROLLER_YELLOW = registerDjControllerBlock(DjControllerVariant.YELLOW);
    public static final List<RegistryObject<Block>> DJ_CONTROLLER_BLOCKS = List.of(DJ_CONTROLLER, DJ_CONTROLLER_BLUE,
            DJ_CONTROLLER_CYAN, DJ_CONTROLLER_GREEN, DJ_CONTROLLER_ORANGE, DJ_CONTROLLER_PINK, DJ_CONTROLLER_PURPLE,
            DJ_CONTROLLER_RED, DJ_CONTROLLER_WHITE, DJ_CONTROLLER_YELLOW);

    /**
     * One part block serves all controller variants. It has no item and no block entity type.
     */
    public static final RegistryObject<Block> DJ_CONTROLLER_PART = BLOCKS.register("dj_controller_part",
            () -> new DjControllerPartBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .strength(1.8f, 5.0f)
                    .noOcclusion()
                    .sound(SoundType.METAL)));

    /**
     * Calling get inside the supplier works because Forge registers blocks before items. Calling
     * it while this class is still initializing would fail, since the block is not yet registered.
     */
    public static final RegistryObject<Item> STAGEBOX_SPEAKER_ITEM = ITEMS.register("stagebox_speaker",
            () -> new BlockItem(STAGEBOX_SPEAKER.get(), new Item.Properties()));
    public static final RegistryObject<Item> STAGE_LASER_LIGHT_ITEM = ITEMS.register("stage_laser_light",
            () -> new BlockItem(STAGE_LASER_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> DISCO_BALL_LIGHT_ITEM = ITEMS.register("disco_ball_light",
            () -> new BlockItem(DISCO_BALL_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> STAGE_LED_SCREEN_ITEM = ITEMS.register("stage_led_screen",
            () -> new BlockItem(STAGE_LED_SCREEN.get(), new Item.Properties()));
    public static final RegistryObject<Item> PIXEL_LIGHT_ITEM = ITEMS.register("pixel_light",
            () -> new BlockItem(PIXEL_LIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> TRACKING_SPOTLIGHT_ITEM = ITEMS.register("tracking_spotlight",
            () -> new BlockItem(TRACKING_SPOTLIGHT.get(), new Item.Properties()));
    public static final RegistryObject<Item> SMOKE_MACHINE_ITEM = ITEMS.register("smoke_machine",
            () -> new BlockItem(SMOKE_MACHINE.get(), new Item.Properties()));
    public static final RegistryObject<Item> SPARK_FOUNTAIN_ITEM = ITEMS.register("spark_fountain",
            () -> new BlockItem(SPARK_FOUNTAIN.get(), new Item.Properties()));
    /**
     * Each controller item reuses its variant's registry id, which pairs each item with its block
     * by name.
     */
    public static final RegistryObject<Item> DJ_CONTROLLER_ITEM = registerDjControllerItem(DjControllerVariant.ORIGINAL,
            DJ_CONTROLLER);
    public static final RegistryObject<Item> DJ_CONTROLLER_BLUE_ITEM = registerDjControllerItem(DjControllerVariant.BLUE,
            DJ_CONTROLLER_BLUE);
    public static final RegistryObject<Item> DJ_CONTROLLER_CYAN_ITEM = registerDjControllerItem(DjControllerVariant.CYAN,
            DJ_CONTROLLER_CYAN);
    public static final RegistryObject<Item> DJ_CONTROLLER_GREEN_ITEM = registerDjControllerItem(DjControllerVariant.GREEN,
            DJ_CONTROLLER_GREEN);
    public static final RegistryObject<Item> DJ_CONTROLLER_ORANGE_ITEM = registerDjControllerItem(DjControllerVariant.ORANGE,
            DJ_CONTROLLER_ORANGE);
    public static final RegistryObject<Item> DJ_CONTROLLER_PINK_ITEM = registerDjControllerItem(DjControllerVariant.PINK,
            DJ_CONTROLLER_PINK);
    public static final RegistryObject<Item> DJ_CONTROLLER_PURPLE_ITEM = registerDjControllerItem(DjControllerVariant.PURPLE,
            DJ_CONTROLLER_PURPLE);
    public static final RegistryObject<Item> DJ_CONTROLLER_RED_ITEM = registerDjControllerItem(DjControllerVariant.RED,
            DJ_CONTROLLER_RED);
    public static final RegistryObject<Item> DJ_CONTROLLER_WHITE_ITEM = registerDjControllerItem(DjControllerVariant.WHITE,
            DJ_CONTROLLER_WHITE);
    public static final RegistryObject<Item> DJ_CONTROLLER_YELLOW_ITEM = registerDjControllerItem(DjControllerVariant.YELLOW,
            DJ_CONTROLLER_YELLOW);
    /**
     * Same order as DJ_CONTROLLER_BLOCKS; both creative tab loops walk this list.
     */
    public static final List<RegistryObject<Item>> DJ_CONTROLLER_ITEMS = List.of(DJ_CONTROLLER_ITEM,
            DJ_CONTROLLER_BLUE_ITEM, DJ_CONTROLLER_CYAN_ITEM, DJ_CONTROLLER_GREEN_ITEM, DJ_CONTROLLER_ORANGE_ITEM,
            DJ_CONTROLLER_PINK_ITEM, DJ_CONTROLLER_PURPLE_ITEM, DJ_CONTROLLER_RED_ITEM, DJ_CONTROLLER_WHITE_ITEM,
            DJ_CONTROLLER_YELLOW_ITEM);

    /**
     * The builder lists the blocks allowed to host this block entity, and build(null) supplies no
     * data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<StageBoxSpeakerBlockEntity>> STAGEBOX_SPEAKER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("stagebox_speaker",
                    () -> BlockEntityType.Builder.of(StageBoxSpeakerBlockEntity::new, STAGEBOX_SPEAKER.get()).build(null));

    /**
     * One block entity type serves both the laser and the disco ball blocks.
     */
    public static final RegistryObject<BlockEntityType<StageLightBlockEntity>> STAGE_LIGHT_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("stage_light",
                    () -> BlockEntityType.Builder.of(StageLightBlockEntity::new, STAGE_LASER_LIGHT.get(), DISCO_BALL_LIGHT.get()).build(null));

    public static final RegistryObject<BlockEntityType<StageLedScreenBlockEntity>> STAGE_LED_SCREEN_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("stage_led_screen",
                    () -> BlockEntityType.Builder.of(StageLedScreenBlockEntity::new, STAGE_LED_SCREEN.get()).build(null));
    public static final RegistryObject<BlockEntityType<PixelLightBlockEntity>> PIXEL_LIGHT_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("pixel_light",
                    () -> BlockEntityType.Builder.of(PixelLightBlockEntity::new, PIXEL_LIGHT.get()).build(null));
    public static final RegistryObject<BlockEntityType<TrackingSpotlightBlockEntity>> TRACKING_SPOTLIGHT_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("tracking_spotlight",
                    () -> BlockEntityType.Builder.of(TrackingSpotlightBlockEntity::new, TRACKING_SPOTLIGHT.get()).build(null));
    public static final RegistryObject<BlockEntityType<SmokeMachineBlockEntity>> SMOKE_MACHINE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("smoke_machine",
                    () -> BlockEntityType.Builder.of(SmokeMachineBlockEntity::new, SMOKE_MACHINE.get()).build(null));
    public static final RegistryObject<BlockEntityType<SparkFountainBlockEntity>> SPARK_FOUNTAIN_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("spark_fountain",
                    () -> BlockEntityType.Builder.of(SparkFountainBlockEntity::new, SPARK_FOUNTAIN.get()).build(null));
    /**
     * All ten controller variants share this block entity type. A new variant has to be added here
     * as well as to the block, item and list fields above.
     */
    public static final RegistryObject<BlockEntityType<DjControllerBlockEntity>> DJ_CONTROLLER_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("dj_controller",
                    () -> BlockEntityType.Builder.of(DjControllerBlockEntity::new, DJ_CONTROLLER.get(), DJ_CONTROLLER_BLUE.get(),
                            DJ_CONTROLLER_CYAN.get(), DJ_CONTROLLER_GREEN.get(), DJ_CONTROLLER_ORANGE.get(),
                            DJ_CONTROLLER_PINK.get(), DJ_CONTROLLER_PURPLE.get(), DJ_CONTROLLER_RED.get(),
                            DJ_CONTROLLER_WHITE.get(), DJ_CONTROLLER_YELLOW.get()).build(null));
    /**
     * The false flag leaves these particles subject to the client's normal particle limits.
     */
    public static final RegistryObject<SimpleParticleType> STAGEBOX_SMOKE_PARTICLE =
            PARTICLE_TYPES.register("stagebox_smoke", () -> new SimpleParticleType(false));
    public static final RegistryObject<SimpleParticleType> SPARK_PARTICLE =
            PARTICLE_TYPES.register("spark_particle", () -> new SimpleParticleType(false));

    /**
     * IForgeMenuType.create takes a factory that also receives the extra data buffer sent when the
     * server opens the menu, so the client side builds each menu from that data.
     */
    public static final RegistryObject<MenuType<StageBoxSpeakerMenu>> STAGEBOX_SPEAKER_MENU =
            MENU_TYPES.register("stagebox_speaker", () -> IForgeMenuType.create(StageBoxSpeakerMenu::new));

    public static final RegistryObject<MenuType<StageLedScreenMenu>> STAGE_LED_SCREEN_MENU =
            MENU_TYPES.register("stage_led_screen", () -> IForgeMenuType.create(StageLedScreenMenu::new));

    /**
     * Places the tab after the vanilla building blocks tab. The icon is a speaker item stack built
     * lazily, by which time the item exists.
     */
    public static final RegistryObject<CreativeModeTab> STAGEBOX_TAB = CREATIVE_MODE_TABS.register("stagebox_tab",
            () -> CreativeModeTab.builder()
                    .withTabsBefore(CreativeModeTabs.BUILDING_BLOCKS)
                    .icon(() -> STAGEBOX_SPEAKER_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Listing order here is the display order: eight standalone blocks, then
                        // the ten controllers, then the sixteen wires in SPEAKER_WIRE_COLOR_ORDER.
                        // Part blocks are not listed.
                        output.accept(STAGEBOX_SPEAKER_ITEM.get());
                        output.accept(STAGE_LASER_LIGHT_ITEM.get());
                        output.accept(DISCO_BALL_LIGHT_ITEM.get());
                        output.accept(STAGE_LED_SCREEN_ITEM.get());
                        output.accept(PIXEL_LIGHT_ITEM.get());
                        output.accept(TRACKING_SPOTLIGHT_ITEM.get());
                        output.accept(SMOKE_MACHINE_ITEM.get());
                        output.accept(SPARK_FOUNTAIN_ITEM.get());
                        for (RegistryObject<Item> djController : DJ_CONTROLLER_ITEMS) {
                            output.accept(djController.get());
                        }
                        for (DyeColor color : SPEAKER_WIRE_COLOR_ORDER) {
                            // The map lookup returns the color's RegistryObject and get resolves
                            // the item; a color absent from SPEAKER_WIRE_ITEMS would throw a
                            // NullPointerException here.
                            output.accept(SPEAKER_WIRE_ITEMS.get(color).get());
                        }
                    })
                    .build());

    /**
     * Forge passes the loading context in. Everything that must be hooked before the registry and
     * setup events fire is done here.
     */
    public StageBox(FMLJavaModLoadingContext context)
    {
        IEventBus modEventBus = context.getModEventBus();

        modEventBus.addListener(this::commonSetup);
        // Networking is registered during construction, before any of the setup events this class
        // listens for.
        StageBoxNetwork.register();

        // Attaching each register to the mod bus is what makes Forge run the suppliers above.
        // Omitting one would leave its RegistryObjects unfilled and their get calls failing.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);

        // Puts this instance on the Forge game bus, so the @SubscribeEvent methods
        // onServerStarting and onLevelTick receive events. The private listeners are added to the
        // mod bus by method reference instead.
        MinecraftForge.EVENT_BUS.register(this);

        // Adds the mod's items to the vanilla building blocks tab in addition to the mod's own
        // tab.
        modEventBus.addListener(this::addCreative);

        // Config.SPEC is registered as a COMMON config, used on both client and server.
        context.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event)
    {
        // enqueueWork defers the music directory check to the main thread after the parallel setup
        // phase, so it does not run alongside other mods' setup code.
        event.enqueueWork(StageBoxMusicLibrary::ensureMusicDirectory);
        LOGGER.info("StageBox Mod da khoi dong!");
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event)
    {
        // ResourceKeys are interned, so reference comparison matches the vanilla building blocks
        // key.
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
            event.accept(STAGEBOX_SPEAKER_ITEM);
            event.accept(STAGE_LASER_LIGHT_ITEM);
            event.accept(DISCO_BALL_LIGHT_ITEM);
            event.accept(STAGE_LED_SCREEN_ITEM);
            event.accept(PIXEL_LIGHT_ITEM);
            event.accept(TRACKING_SPOTLIGHT_ITEM);
            event.accept(SMOKE_MACHINE_ITEM);
            event.accept(SPARK_FOUNTAIN_ITEM);
            for (RegistryObject<Item> djController : DJ_CONTROLLER_ITEMS) {
                // The RegistryObject is passed as an item supplier here, while the wire loop
                // passes the resolved item; both add the same kind of entry.
                event.accept(djController);
            }
            for (DyeColor color : SPEAKER_WIRE_COLOR_ORDER) {
                event.accept(SPEAKER_WIRE_ITEMS.get(color).get());
            }
        }
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event)
    {
        LOGGER.info("StageBox server starting!");
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event)
    {
        // The event fires for each loaded level in both tick phases. This branch runs once per
        // level per tick, at END and only on the server, with the level being ticked.
        if (event.phase == TickEvent.Phase.END && !event.level.isClientSide) {
            // Order is fixed: pixel topology changes first, then speaker wire network changes,
            // then speaker playback syncs. Pending playback syncs are therefore handled after this
            // tick's pending wire network changes.
            PixelLightNetworkManager.processPendingTopologyChanges(event.level);
            StageBoxSpeakerWireNetwork.processPendingNetworkChanges(event.level);
            StageBoxSpeakerBlockEntity.processPendingDevicePlaybackSyncs(event.level);
        }
    }

    /**
     * Builds the id from the vanilla color name, for example LIGHT_BLUE gives
     * light_blue_speaker_wire, and uses it for both block and item. Because it writes to the
     * static maps, it depends on those maps already being initialized, which static order
     * guarantees only for calls placed below their declarations.
     */
    private static RegistryObject<Block> registerSpeakerWire(DyeColor color)
    {
        String id = color.getName() + "_speaker_wire";
        // All wire colors share black map color, a low strength of 0.2 and wool sound; only the
        // color argument differs.
        RegistryObject<Block> block = BLOCKS.register(id, () -> new SpeakerWireBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_BLACK)
                .strength(0.2f, 0.2f)
                .noOcclusion()
                .sound(SoundType.WOOL), color));
        SPEAKER_WIRES.put(color, block);
        // Registering the item in the same call keeps block and item ids identical for every
        // color, and its supplier resolves the block only during item registration.
        SPEAKER_WIRE_ITEMS.put(color, ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties())));
        return block;
    }

    private static RegistryObject<Block> registerDjControllerBlock(DjControllerVariant variant)
    {
        // The registry id comes from the variant, and the properties match those of the controller
        // part block.
        return BLOCKS.register(variant.getRegistryId(), () -> new DjControllerBlock(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(1.8f, 5.0f)
                .noOcclusion()
                .sound(SoundType.METAL), variant));
    }

    private static RegistryObject<Item> registerDjControllerItem(DjControllerVariant variant, RegistryObject<Block> block)
    {
        // Takes the block's RegistryObject rather than a Block, so get runs lazily inside the
        // supplier during item registration.
        return ITEMS.register(variant.getRegistryId(), () -> new BlockItem(block.get(), new Item.Properties()));
    }
}
