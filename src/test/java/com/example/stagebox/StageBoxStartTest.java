package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.client.model.DjControllerAnimatedModel;
import com.example.stagebox.client.model.DjControllerAnimatedModelReloadListener;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.core.HolderLookup;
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
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true, HolderLookup.Provider.EMPTY));
        assertEquals(34, tab.getDisplayItems().size());
        assertEquals(34, Launcher.buildingBlocksEntries().size());
        assertTrue(Files.isDirectory(TestGame.MUSIC));

        assertEquals(5, BlockEntityRenderers.providers().size());
        assertTrue(game.minecraft.particleEngine.hasProvider(StageBox.STAGEBOX_SMOKE_PARTICLE.get()));
        assertTrue(game.minecraft.particleEngine.hasProvider(StageBox.SPARK_PARTICLE.get()));
        assertTrue(Launcher.reloadListeners().contains(DjControllerAnimatedModelReloadListener.INSTANCE));
        DjControllerAnimatedModel model = DjControllerAnimatedModelReloadListener.current();
        assertFalse(model.isEmpty());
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
        for (String line : concat(music, devices)) {
            assertFalse(line.contains("gui.stagebox."), line);
        }
    }

    private static List<String> concat(List<String> a, List<String> b) {
        return java.util.stream.Stream.concat(a.stream(), b.stream()).toList();
    }
}
