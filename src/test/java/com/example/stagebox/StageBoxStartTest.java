/*
 * Starts the game and checks that startup registered and set up everything: registry sizes, the
 * creative tab, renderers, particles, the animated model, screen translations, tint colours and
 * light levels. Each test starts its own world through TestGame.start.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.client.model.DjControllerAnimatedModel;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
import com.example.stagebox.speaker.SpeakerWireColors;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.main.Launcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.Test;

class StageBoxStartTest {
    @Test
    void theModStartsWithEverythingRegistered() {
        Launcher game = TestGame.start();

        assertEquals(37, ForgeRegistry.of(Registries.BLOCK).getKeys().size());
        assertEquals(34, ForgeRegistry.of(Registries.ITEM).getKeys().size());
        assertEquals(8, ForgeRegistry.of(Registries.BLOCK_ENTITY_TYPE).getKeys().size());
        assertEquals(2, ForgeRegistry.of(Registries.MENU).getKeys().size());
        assertEquals(2, ForgeRegistry.of(Registries.PARTICLE_TYPE).getKeys().size());
        CreativeModeTab tab = StageBox.STAGEBOX_TAB.get();
        // Display items are filled in only by buildContents, so it has to run before
        // getDisplayItems is read.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, HolderLookup.Provider.EMPTY));
        // The tab holds 34 entries, as many as the 34 registered items.
        assertEquals(34, tab.getDisplayItems().size());
        assertEquals(34, Launcher.buildingBlocksEntries().size());
        assertTrue(Files.isDirectory(TestGame.MUSIC));

        assertEquals(5, BlockEntityRenderers.providers().size());
        assertTrue(game.minecraft.particleEngine.hasProvider(StageBox.STAGEBOX_SMOKE_PARTICLE.get()));
        assertTrue(game.minecraft.particleEngine.hasProvider(StageBox.SPARK_PARTICLE.get()));
        // The animated model is loaded through this reload listener; current() returns what it
        // last loaded.
        assertTrue(Launcher.reloadListeners().contains(DjControllerAnimatedModelReloadListener.INSTANCE));
        DjControllerAnimatedModel model = DjControllerAnimatedModelReloadListener.current();
        assertFalse(model.isEmpty());
        // Each clip name passed to animation must resolve to a clip; the name doubles as the
        // failure message.
        for (String clip : List.of("stagebox_off", "stagebox_power_on", "stagebox_on_loop")) {
            assertTrue(model.animation(clip) != null, clip);
        }
    }

    @Test
    void theSpeakerScreenOpensAndEveryTextIsTranslated() {
        Launcher game = TestGame.start();
        BlockPos pos = new BlockPos(0, 64, 2);
        assertTrue(game.place("stagebox_speaker", pos, Direction.NORTH));
        game.use(pos);
        game.tick(2);
        List<String> music = game.screenText();
        assertTrue(music.stream().anyMatch(line -> line.contains("Play")), music.toString());
        game.click("Devices");
        List<String> devices = game.screenText();
        // A line still containing "gui.stagebox." is a raw translation key, which the game shows
        // when a translation is missing.
        for (String line : concat(music, devices)) {
            assertFalse(line.contains("gui.stagebox."), line);
        }
    }

    @Test
    void wiresAreTintedByDyeAndCopperAndDevicesLightWhileActive() {
        TestGame.start();
        Block redWire = Launcher.block("red_speaker_wire");
        BlockColor wireColor = Launcher.blockColors().getColor(redWire);
        // Tint layer 0 follows the wire's dye; the colour handler is called with a null level and
        // position.
        assertEquals(SpeakerWireColors.getRgb(DyeColor.RED), wireColor.getColor(redWire.defaultBlockState(), null, null, 0));
        // Layer 1 is a fixed colour that does not depend on the dye, and layer 2 is plain white.
        assertEquals(0xB87333, wireColor.getColor(redWire.defaultBlockState(), null, null, 1));
        assertEquals(0xFFFFFF, wireColor.getColor(redWire.defaultBlockState(), null, null, 2));
        Item blueWire = Launcher.item("blue_speaker_wire");
        assertEquals(SpeakerWireColors.getRgb(DyeColor.BLUE), Launcher.itemColors().getColor(blueWire).getColor(new ItemStack(blueWire), 0));
        // The speaker has no block colour handler, so the lookup returns null.
        assertNull(Launcher.blockColors().getColor(Launcher.block("stagebox_speaker")));

        BlockState speaker = Launcher.block("stagebox_speaker").defaultBlockState();
        assertEquals(0, speaker.getLightEmission());
        // Setting ACTIVE raises the speaker's light from 0 to 8.
        assertEquals(8, speaker.setValue(StageBoxSpeakerBlock.ACTIVE, true).getLightEmission());
        assertEquals(10, Launcher.block("stage_laser_light").defaultBlockState().setValue(StageLightBlock.ACTIVE, true).getLightEmission());
        // The LED screen gives light 2 in its default state, with no property set.
        assertEquals(2, Launcher.block("stage_led_screen").defaultBlockState().getLightEmission());
    }

    private static List<String> concat(List<String> a, List<String> b) {
        return java.util.stream.Stream.concat(a.stream(), b.stream()).toList();
    }
}
