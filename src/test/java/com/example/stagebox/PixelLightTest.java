/*
 * Tests pixel lights driven from a speaker in a running game. Each test builds a speaker, a wire
 * and a row of lights with stage, then drives the speaker screen or sends control packets. It
 * ticks the game so both sides catch up, then checks the settings held by the block entities on
 * the server and client levels, the groups PixelLightNetworkManager finds, the screen text and the
 * vertices drawn in the emissive panel render type. The tests cover group-wide settings, groups
 * reshaping as lights are placed or broken, faces hidden between touching lights, and refused
 * control packets.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.network.SpeakerPixelLightControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class PixelLightTest {
    /**
     * The speaker sits at z 2 and stage puts the wire at z 3, so the light at (0, 64, 4) is the
     * one touching the wire.
     */
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 2);
    /**
     * Render type name whose vertex count measures the light panels drawn in a frame.
     */
    private static final String PANELS = "entity_translucent_emissive";

    /** A speaker wired from behind to a line of pixel lights at (0..n-1, 64, 4); its screen open on the pixel tab. */
    private static Launcher stage(int lights) {
        Launcher game = TestGame.start();
        game.place("stagebox_speaker", SPEAKER, Direction.NORTH);
        game.place("red_speaker_wire", SPEAKER.south(), Direction.NORTH);
        for (int x = 0; x < lights; x++) {
            // Each placement must succeed, or later lookups by position would find no light there.
            assertTrue(game.place("pixel_light", light(x), Direction.NORTH));
        }
        game.tick(2);
        game.use(SPEAKER);
        game.tick(2);
        // The ticks after each step let the game process it before the next click.
        game.click("Devices");
        game.click("Pixel Lights");
        game.tick(2);
        return game;
    }

    private static BlockPos light(int x) {
        return new BlockPos(x, 64, 4);
    }

    private static PixelLightSettings settingsAt(Level level, BlockPos pos) {
        // The cast expects a pixel light block entity at pos and fails if another or none is
        // there.
        return ((PixelLightBlockEntity) level.getBlockEntity(pos)).getSettings();
    }

    private static boolean shows(Launcher game, String text) {
        // Matches substrings, so "3 blocks" would also match a line reading "13 blocks".
        return game.screenText().stream().anyMatch(line -> line.contains(text));
    }

    private static int panelVertices(Launcher game) {
        // A frame that draws nothing with PANELS counts as zero.
        return game.renderFrame().getVertexCountsByName().getOrDefault(PANELS, 0);
    }

    @Test
    void aModeAndColourSetOnTheScreenLightTheWholeGroupOnBothSides() {
        Launcher game = stage(3);
        // Before anything is applied, one wired group of three lights is listed and no panel is
        // drawn.
        assertTrue(shows(game, "1 groups") && shows(game, "3 blocks"), game.screenText().toString());
        assertEquals(0, panelVertices(game));

        // Each button shows its current value, and a click moves it on: power becomes on, Solid
        // becomes Chase and Cyan becomes blue, as the assertions below expect.
        assertTrue(game.click("Power: Off"));
        assertTrue(game.click("Mode: Solid"));
        assertTrue(game.click("Main: Cyan"));
        assertTrue(game.click("Apply"));
        game.tick(3);

        for (int x = 0; x < 3; x++) {
            PixelLightSettings held = settingsAt(game.serverLevel, light(x));
            assertTrue(held.active(), "light " + x);
            // The mode is stored as an int ordinal, so it is compared with the enum's ordinal.
            assertEquals(PixelLightMode.CHASE.ordinal(), held.mode(), "light " + x);
            assertEquals(PixelLightColor.BLUE.rgb(), held.mainColorRgb(), "light " + x);
            // The client copy must equal the server's for each light, so the applied settings
            // reached both sides.
            assertEquals(held, settingsAt(game.clientLevel, light(x)), "client light " + x);
        }
        PixelLightNetworkManager.PixelLightComponent clientGroup =
                PixelLightNetworkManager.findComponent(game.clientLevel, light(2));
        // A lookup from the far end still reports light 0 as root, and the client group's settings
        // match the server's.
        assertEquals(light(0), clientGroup.rootPos());
        assertEquals(settingsAt(game.serverLevel, light(0)), clientGroup.settings(game.clientLevel));
        int vertices = panelVertices(game);
        // Each panel face is a quad of four vertices, so a positive count divisible by 4 means
        // only whole faces were drawn.
        assertTrue(vertices > 0 && vertices % 4 == 0, "panel vertices " + vertices);
        assertTrue(shows(game, "Mode: Chase"));
    }

    @Test
    void groupsFollowLightsAddedAndRemovedAndKeepTheirSettings() {
        Launcher game = stage(3);
        game.click("Power: Off");
        game.click("Apply");
        game.tick(3);
        // Snapshot of the applied settings, used to check that lights which join or are cut off
        // carry them.
        PixelLightSettings lit = settingsAt(game.serverLevel, light(0));

        // a light added below the first joins the group, becomes its root (lowest) and takes the group's settings
        BlockPos below = light(0).below();
        game.place("pixel_light", below, Direction.NORTH);
        game.tick(3);
        // The lookup from the far end of the row proves the new light joined the same group,
        // making 4 members.
        PixelLightNetworkManager.PixelLightComponent grown = PixelLightNetworkManager.findComponent(game.serverLevel, light(2));
        assertEquals(below, grown.rootPos());
        assertEquals(4, grown.size());
        assertEquals(lit, settingsAt(game.serverLevel, below));
        assertEquals(lit, settingsAt(game.clientLevel, below));
        // The screen count is checked only after 20 more ticks.
        game.tick(20);
        assertTrue(shows(game, "4 blocks"), game.screenText().toString());

        // removing the middle light splits the line: the wired part stays listed, the cut-off part keeps its state
        game.breakBlock(light(1));
        // After light 1 is broken, light 0 and the one below it stay wired, and light 2 is left
        // alone.
        game.tick(22);
        PixelLightNetworkManager.PixelLightComponent cut = PixelLightNetworkManager.findComponent(game.serverLevel, light(2));
        assertEquals(List.of(light(2)), cut.positions());
        assertEquals(2, PixelLightNetworkManager.findComponent(game.serverLevel, light(0)).size());
        // A position with no light yields null rather than an empty group.
        assertNull(PixelLightNetworkManager.findComponent(game.serverLevel, light(1)));
        assertEquals(lit, settingsAt(game.serverLevel, light(2)));
        assertEquals(light(2), PixelLightNetworkManager.findComponent(game.clientLevel, light(2)).rootPos());
        // The unwired lone light is not counted, so the screen shows one group made of the two
        // wired blocks.
        assertTrue(shows(game, "1 groups") && shows(game, "2 blocks"), game.screenText().toString());
    }

    @Test
    void aFaceCoveredByAnotherLightIsNotDrawnAndIsDrawnAgainWhenUncovered() {
        Launcher game = stage(1);
        game.click("Power: Off");
        game.click("Apply");
        game.tick(3);
        // One lone light draws all 6 faces at 4 vertices each, which is 24.
        assertEquals(6 * 4, panelVertices(game));

        BlockPos above = light(0).above();
        game.place("pixel_light", above, Direction.NORTH);
        game.tick(3);
        assertEquals(10 * 4, panelVertices(game), "the two touching faces are covered");

        // Breaking the upper light must restore the covered top face, back to 24 vertices.
        game.breakBlock(above);
        game.tick(3);
        assertEquals(6 * 4, panelVertices(game));
    }

    @Test
    void controlOfAGroupThatIsNotWiredOrNotByItsRootOrWithoutTheMenuIsRefused() {
        Launcher game = stage(2);
        // Light 5 leaves a gap after light 1, so it forms its own group with no wire path to the
        // speaker.
        BlockPos unwired = light(5);
        game.place("pixel_light", unwired, Direction.NORTH);
        game.tick(3);
        PixelLightSettings before = settingsAt(game.serverLevel, light(1));
        // The request carries out-of-range values, so the clamping shows once a request is taken.
        PixelLightSettings request = new PixelLightSettings(true, false, PixelLightMode.STROBE.ordinal(),
                PixelLightColor.RED.rgb(), 0, 9999, -5, false, 0);

        // Refused because the target light is not wired.
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(SPEAKER, unwired, request));
        // Refused because light 1 is in the wired group but is not its root.
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(SPEAKER, light(1), request));
        game.tick(3);
        assertFalse(settingsAt(game.serverLevel, unwired).active());
        assertEquals(before, settingsAt(game.serverLevel, light(1)));

        // Once the screen is closed, a request for the wired root is refused too.
        game.screen().onClose();
        game.tick(1);
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(SPEAKER, light(0), request));
        game.tick(3);
        assertEquals(before, settingsAt(game.serverLevel, light(1)));

        // the same request through the open menu for the wired root is taken, clamped
        game.use(SPEAKER);
        game.tick(2);
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(SPEAKER, light(0), request));
        game.tick(3);
        // Reading through light 1 shows that a request sent to the root reached the whole group.
        PixelLightSettings applied = settingsAt(game.serverLevel, light(1));
        assertEquals(PixelLightMode.STROBE.ordinal(), applied.mode());
        // Out-of-range speed, brightness and tail come back at their limits: MAX_SPEED, 0 and
        // MIN_TAIL_LENGTH.
        assertEquals(PixelLightSettings.MAX_SPEED, applied.speedPercent());
        assertEquals(0, applied.brightnessPercent());
        assertEquals(PixelLightSettings.MIN_TAIL_LENGTH, applied.tailLength());
    }
}
