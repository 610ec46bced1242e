/*
 * Game tests for LED screen walls. Adjacent screens with the same facing form one group whose root
 * block holds the text and settings, which are edited through the screen GUI, raw settings
 * packets, or the speaker's device tab. Helpers build a two-by-two wall at ROOT, send a packet and
 * tick, read back the group and its root, and capture the text and x positions the font recorded
 * during one rendered frame.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.client.screen.StageLedScreenScreen;
import com.example.stagebox.network.SpeakerLedScreenControlPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLedScreenSettingsPacket;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class LedScreenTest {
    /**
     * Every block of the two-by-two wall resolves to this position as its group root.
     */
    private static final BlockPos ROOT = new BlockPos(0, 64, 3);

    @Test
    void aTwoByTwoWallTakesTheAppliedTextOnEveryBlockAndDrawsIt() {
        Launcher game = TestGame.start();
        List<BlockPos> wall = wall(game);
        // Using any block of the wall, here the top-right one, opens the LED screen.
        game.use(ROOT.east().above());
        game.tick(2);
        assertTrue(game.screen() instanceof StageLedScreenScreen, String.valueOf(game.screen()));
        int width = game.screen().width;
        int height = game.screen().height;
        // Exactly one fill covers the whole screen from (0,0) to (width,height), so the background
        // is drawn only once.
        assertEquals(1, game.screen().hostRender().getFills().stream()
                .filter(fill -> fill[0] == 0 && fill[1] == 0 && fill[2] == width && fill[3] == height).count()); // one background
        assertTrue(game.type("HELLO"));
        game.click("Apply");
        game.tick(3);
        // Checking both levels for every block shows that the applied text reached the client as
        // well as the root's group.
        for (Level level : List.of(game.serverLevel, game.clientLevel)) {
            for (BlockPos pos : wall) {
                StageLedScreenBlockEntity root = root(level, pos);
                assertEquals(ROOT, root.getBlockPos(), level + " " + pos);
                assertEquals("HELLO", root.getRenderedText(), level + " " + pos);
            }
        }
        assertEquals("HELLO", drawnText(game));

        // Scrolling text moves every tick, also after weeks of game time.
        send(game, new StageLedScreenSettingsPacket(ROOT, "HELLO", 0xFFFFFF, 1, 100, 100, 100, true));
        // 40,000,000 ticks at 20 per second is 2,000,000 s, about 23 days of game time.
        game.serverLevel.hostSetGameTime(40_000_000L);
        game.clientLevel.hostSetGameTime(40_000_000L);
        List<Float> before = drawnX(game);
        game.tick(1);
        assertFalse(before.isEmpty());
        // The x positions drawn one tick apart must differ.
        assertNotEquals(before, drawnX(game));
    }

    @Test
    void screensGroupBySameFacingWithoutGapsAndKeepTheirSettingsWhenRegrouped() {
        Launcher game = TestGame.start();
        BlockPos turned = ROOT.east(3);
        BlockPos apart = ROOT.east(5);
        for (int x = 0; x < 3; x++) {
            assertTrue(game.place("stage_led_screen", ROOT.east(x), Direction.NORTH));
        }
        assertTrue(game.place("stage_led_screen", turned, Direction.EAST));
        assertTrue(game.place("stage_led_screen", apart, Direction.NORTH));
        game.tick(2);
        // Three north-facing screens in a row group together; the east-facing one and the one past
        // the gap at east(4) each stay alone as their own root.
        assertEquals(3, group(game.serverLevel, ROOT.east(2)).groupSize());
        assertEquals(turned, group(game.serverLevel, turned).rootPos());
        assertEquals(apart, group(game.serverLevel, apart).rootPos());

        game.use(ROOT.east(2));
        game.tick(2);
        game.type("ROW");
        game.click("Apply");
        game.tick(3);
        // Apply on the row leaves the turned and separate screens untouched.
        assertEquals("", root(game.serverLevel, turned).getDisplayText());
        assertEquals("", root(game.serverLevel, apart).getDisplayText());
        game.renderFrame();

        // Breaking east(1) splits the row, and the new screen at west(1) joins ROOT; both
        // resulting groups must keep the text ROW.
        assertTrue(game.breakBlock(ROOT.east()));
        assertTrue(game.place("stage_led_screen", ROOT.west(), Direction.NORTH));
        game.tick(3);
        // Splitting on ROW with limit -1 yields 3 pieces when the text is drawn exactly twice,
        // once per group.
        assertEquals(3, drawnText(game).split("ROW", -1).length);
        for (Level level : List.of(game.serverLevel, game.clientLevel)) {
            assertEquals(ROOT.west(), group(level, ROOT).rootPos());
            assertEquals(2, group(level, ROOT).groupSize());
            assertEquals(ROOT.east(2), group(level, ROOT.east(2)).rootPos());
            assertEquals("ROW", root(level, ROOT).getDisplayText(), level.toString());
            assertEquals("ROW", root(level, ROOT.east(2)).getDisplayText(), level.toString());
        }

        assertTrue(game.breakBlock(ROOT.west()));
        game.tick(1);
        game.renderFrame();
        game.use(ROOT);
        game.tick(2);
        game.type("2");
        game.click("Apply");
        game.tick(3);
        // Re-adding west(1) makes it the root again, and it must take over the group's current
        // text ROW2 rather than anything it held earlier.
        assertTrue(game.place("stage_led_screen", ROOT.west(), Direction.NORTH));
        game.tick(3);
        assertTrue(drawnText(game).contains("ROW2"));
        game.use(ROOT);
        game.tick(2);
        assertTrue(game.screenText().contains("ROW2"), game.screenText().toString());
        for (Level level : List.of(game.serverLevel, game.clientLevel)) {
            assertEquals("ROW2", root(level, ROOT.west()).getDisplayText(), level.toString());
        }
    }

    @Test
    void textIsCutAndValuesAreClampedAndOnlyTheOpenWallTakesThem() {
        Launcher game = TestGame.start();
        wall(game);
        game.use(ROOT);
        game.tick(2);
        String longText = "A\nB\r" + "x".repeat(300);
        // The settings are clamped: colour loses its alpha (0xFF123456 becomes 0x123456), mode 99
        // becomes 11, speed 0 becomes 1, brightness 500 becomes 100, and scale 10 becomes 50. Line
        // breaks become spaces and the text is cut to 256 characters.
        send(game, new StageLedScreenSettingsPacket(ROOT, longText, 0xFF123456, 99, 0, 500, 10, true));
        StageLedScreenBlockEntity root = root(game.serverLevel, ROOT);
        assertEquals(256, root.getDisplayText().length());
        assertTrue(root.getDisplayText().startsWith("A B x"));
        assertEquals(List.of(0x123456, 11, 1, 100, 50), values(root));

        // Clamped the other way: mode -5 becomes 0, speed 1000 becomes 100, and scale 99999
        // becomes 2000. Empty text renders as the default text, yet nothing is drawn this frame.
        send(game, new StageLedScreenSettingsPacket(ROOT, "", StageLedScreenBlockEntity.RAINBOW_COLOR, -5, 1000, 0, 99999, true));
        assertEquals(StageLedScreenBlockEntity.DEFAULT_DISPLAY_TEXT, root.getRenderedText());
        assertEquals(List.of(StageLedScreenBlockEntity.RAINBOW_COLOR, 0, 100, 0, 2000), values(root));
        assertEquals("", drawnText(game));

        // A packet naming a non-root block is ignored, and so is one sent after Done closes the
        // menu, so the root keeps its empty text.
        send(game, new StageLedScreenSettingsPacket(ROOT.east(), "WRONG ROOT", 0, 2, 45, 100, 100, true));
        game.click("Done");
        send(game, new StageLedScreenSettingsPacket(ROOT, "NO MENU", 0, 2, 45, 100, 100, true));
        assertEquals("", root.getDisplayText());
    }

    @Test
    void theSpeakerTabControlsOnlyWiredWalls() {
        Launcher game = TestGame.start();
        wall(game);
        BlockPos loose = new BlockPos(-3, 64, 3);
        assertTrue(game.place("stage_led_screen", loose, Direction.NORTH));
        BlockPos speaker = new BlockPos(3, 64, 4);
        assertTrue(game.place("stagebox_speaker", speaker, Direction.NORTH));
        // The wires run along the wall's back (south) row, then over to the speaker's back, at
        // speaker.south().
        for (BlockPos wire : List.of(ROOT.south(), ROOT.south().east(), ROOT.south().east(2), speaker.south().west(), speaker.south())) {
            assertTrue(game.place("red_speaker_wire", wire, Direction.NORTH), wire.toString());
        }
        game.tick(2);
        game.use(speaker);
        game.tick(2);
        game.click("Devices");
        game.click("LED Screens");
        game.tick(2);
        assertTrue(game.screenText().contains("1 connected"), game.screenText().toString());
        game.click("LED Screen #1");
        game.type("SPEAKER");
        game.click("Apply");
        game.tick(3);
        // Reading through ROOT.above() also checks that the root received the text.
        assertEquals("SPEAKER", root(game.serverLevel, ROOT.above()).getDisplayText());

        // Control packets are refused for a screen with no wire to the speaker and for a target
        // that is not a group root.
        send(game, new SpeakerLedScreenControlPacket(speaker, loose, "NOT WIRED", 0, 2, 45, 100, 100, true, false));
        send(game, new SpeakerLedScreenControlPacket(speaker, ROOT.above(), "NOT ROOT", 0, 2, 45, 100, 100, true, false));
        assertEquals("", root(game.serverLevel, loose).getDisplayText());
        assertEquals("SPEAKER", root(game.serverLevel, ROOT).getDisplayText());

        game.click("Sync: Off");
        // With sync off, the Screen: On toggle is disabled; applying then switches the wall off on
        // the client, so its text is no longer drawn.
        assertFalse(game.screen().hostFindWidget("Screen: On").active);
        game.click("Apply");
        game.tick(3);
        assertFalse(root(game.clientLevel, ROOT).isScreenOn());
        assertFalse(drawnText(game).contains("SPEAKER"));
    }

    private static List<BlockPos> wall(Launcher game) {
        List<BlockPos> wall = List.of(ROOT, ROOT.east(), ROOT.above(), ROOT.east().above());
        for (BlockPos pos : wall) {
            assertTrue(game.place("stage_led_screen", pos, Direction.NORTH), pos.toString());
        }
        game.tick(2);
        return wall;
    }

    private static void send(Launcher game, Object packet) {
        StageBoxNetwork.sendToServer(packet);
        game.tick(2);
    }

    private static String drawnText(Launcher game) {
        // Clearing the record first limits the result to text drawn during this one frame.
        game.minecraft.font.clearBatchRecord();
        game.renderFrame();
        return String.join("", game.minecraft.font.getRecentBatchText());
    }

    private static List<Float> drawnX(Launcher game) {
        game.minecraft.font.clearBatchRecord();
        game.renderFrame();
        return game.minecraft.font.getRecentBatchX();
    }

    private static List<Integer> values(StageLedScreenBlockEntity screen) {
        return List.of(screen.getColorRgb(), screen.getMode(), screen.getSpeedPercent(), screen.getBrightnessPercent(),
                screen.getTextScalePercent());
    }

    private static StageLedScreenBlockEntity.LedScreenGroupInfo group(Level level, BlockPos pos) {
        return ((StageLedScreenBlockEntity) level.getBlockEntity(pos)).getCachedGroupInfo();
    }

    private static StageLedScreenBlockEntity root(Level level, BlockPos pos) {
        // Any block of a group reaches the root block entity through its cached group info.
        return (StageLedScreenBlockEntity) level.getBlockEntity(group(level, pos).rootPos());
    }
}
