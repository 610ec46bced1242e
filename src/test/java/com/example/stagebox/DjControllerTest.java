/*
 * Game tests for the DJ controller desk, run with a server level and a client level. They cover
 * wiring a desk to a speaker, its DJ screen and device listing, its animation phases and rendered
 * triangles, refused wing placement, breaking rules, which ports accept wires, and the unwired and
 * cut-wire cases. The stage helper places a north-facing speaker followed by a chain of wires;
 * controller and openMenu read state back from a level or from the open screen.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.DjControllerPartBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.DjControllerBlockEntity.DjControllerAnimationPhase;
import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DjControllerTest {
    /**
     * Facing north, the speaker's part lands at (1,64,2) and its back is z 3, which is why each
     * wire chain starts at (0,64,3).
     */
    private static final BlockPos SPEAKER = new BlockPos(0, 64, 2);

    /** A speaker facing north at SPEAKER, with wires at the given positions. */
    private static Launcher stage(BlockPos... wires) {
        // Starting with a song lets tests press Play; each placement is asserted so that a refused
        // wire fails here, with its position as the message.
        Launcher game = TestGame.start("playlist/song.ogg");
        assertTrue(game.place("stagebox_speaker", SPEAKER, Direction.NORTH));
        for (BlockPos wire : wires) {
            assertTrue(game.place("blue_speaker_wire", wire, Direction.NORTH), wire.toString());
        }
        return game;
    }

    private static DjControllerBlockEntity controller(Level level, BlockPos pos) {
        return (DjControllerBlockEntity) level.getBlockEntity(pos);
    }

    private static StageBoxSpeakerMenu openMenu(Launcher game) {
        // The DJ desk reuses the speaker screen and menu, so this cast also holds while the DJ
        // screen is open.
        return ((StageBoxSpeakerScreen) game.screen()).getMenu();
    }

    @Test
    void aWiredBlueControllerOpensTheDjScreenListsItselfAndAnimatesWithPlay() {
        // Wire from behind the speaker to the desk's left side port, 2 blocks left of the main block.
        Launcher game = stage(new BlockPos(0, 64, 3), new BlockPos(0, 64, 4), new BlockPos(1, 64, 4));
        BlockPos dj = new BlockPos(3, 64, 4);
        assertTrue(game.place("dj_controller_blue", dj, Direction.NORTH));
        // The ticks let the wire network settle; the desk stays OFF until something plays.
        game.tick(2);
        assertEquals(DjControllerAnimationPhase.OFF, controller(game.clientLevel, dj).getAnimationPhase());

        game.use(dj);
        game.tick(2);
        StageBoxSpeakerMenu menu = openMenu(game);
        // The menu is in desk context yet points at the speaker found through the wires, not at
        // the desk itself.
        assertTrue(menu.isDjControllerContext() && menu.hasConnectedSpeaker());
        assertEquals(SPEAKER, menu.getBlockPos());
        assertTrue(game.screenText().get(0).startsWith("DJ Controller"), game.screenText().toString());

        assertTrue(game.click("Play"));
        game.tick(3);
        // Three ticks after Play the desk is powering on; seven more make ten ticks, or 0.5 s,
        // which is past the 0.3 s power-on, so it has reached ON_LOOP.
        assertEquals(DjControllerAnimationPhase.POWER_ON, controller(game.clientLevel, dj).getAnimationPhase());
        game.tick(7); // power-on lasts 0.3 s
        assertEquals(DjControllerAnimationPhase.ON_LOOP, controller(game.clientLevel, dj).getAnimationPhase());
        assertTrue(game.renderFrame().getVertexCountsByName().getOrDefault("stagebox_dj_animated_triangles", 0) > 0);

        assertTrue(game.click("Devices"));
        assertTrue(game.click("DJ Controllers"));
        game.tick(3);
        String text = String.join("\n", game.screenText());
        assertTrue(text.contains("1 connected") && text.contains("Position: 3, 64, 4") && text.contains("Playing"), text);

        // A desk turned east is lit by its turned faces: each triangle's normal is its face's.
        assertTrue(game.place("dj_controller", new BlockPos(-5, 64, 8), Direction.EAST));
        game.tick(2);
        List<float[]> vertices = game.renderFrame().getVertexPositionsByName("stagebox_dj_animated_triangles");
        // More than 36 vertices means more than twelve triangles are drawn under this name.
        assertTrue(vertices.size() > 36);
        // Vertices come in threes, each holding a position in 0..2 and a normal in 3..5. The
        // normalised cross product (b - a) x (c - a) is the winding normal, and a dot product of 1
        // within 0.001 means the stored normal matches it.
        for (int i = 0; i + 2 < vertices.size(); i += 3) {
            float[] a = vertices.get(i);
            float[] b = vertices.get(i + 1);
            float[] c = vertices.get(i + 2);
            Vector3f face = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]).cross(c[0] - a[0], c[1] - a[1], c[2] - a[2]).normalize();
            assertEquals(1.0F, face.dot(a[3], a[4], a[5]), 1.0E-3F, "triangle " + i / 3);
        }

        // Out of the speaker's range it stays playing but goes quiet: the desk plays its power-down to the end.
        game.move(0.5, 64, 200.5);
        game.tick(4);
        assertEquals(DjControllerAnimationPhase.OFF, controller(game.clientLevel, dj).getAnimationPhase());
        // The animation time equals the OFF phase's full duration, so the power-down has run to
        // its end instead of being cut short.
        assertEquals(DjControllerAnimationPhase.OFF.durationSeconds(), controller(game.clientLevel, dj).getAnimationTimeSeconds(1.0F), 1.0E-4F);
    }

    @Test
    void placementIsRefusedWhereAWingCannotGo() {
        Launcher game = stage(new BlockPos(0, 64, 3));
        // Left wing on the wire (not replaceable); left wing inside the player (at 0.5, 64, 0.5).
        assertFalse(game.place("dj_controller", new BlockPos(1, 64, 3), Direction.NORTH));
        assertFalse(game.place("dj_controller", new BlockPos(1, 64, 0), Direction.NORTH));
        // A wing overlapping another desk's wing.
        assertTrue(game.place("dj_controller", new BlockPos(0, 64, 6), Direction.NORTH));
        assertFalse(game.place("dj_controller_red", new BlockPos(2, 64, 6), Direction.NORTH));
        // Each refused desk must leave neither its main block nor its right wing behind; the first
        // desk's wing at (1,64,6) must survive.
        for (BlockPos pos : List.of(new BlockPos(1, 64, 3), new BlockPos(2, 64, 3), new BlockPos(1, 64, 0),
                new BlockPos(2, 64, 0), new BlockPos(2, 64, 6), new BlockPos(3, 64, 6))) {
            assertTrue(game.serverLevel.getBlockState(pos).isAir(), pos.toString());
        }
        assertTrue(game.serverLevel.getBlockState(new BlockPos(1, 64, 6)).getBlock() instanceof DjControllerPartBlock);
    }

    @Test
    void breakingAWingRemovesItsDeskOnlyAndBreakingTheMainRemovesTheWings() {
        Launcher game = TestGame.start();
        // Desk A: -1..1 facing north; desk B: 2..4 facing south (its left wing is at x = 4).
        assertTrue(game.place("dj_controller", new BlockPos(0, 64, 5), Direction.NORTH));
        assertTrue(game.place("dj_controller_pink", new BlockPos(3, 64, 5), Direction.SOUTH));
        game.tick(1);
        // Breaking B's left wing clears all of B on both sides, including its client block entity,
        // while A's right wing at x 1, next to B at x 2, is kept.
        game.breakBlock(new BlockPos(4, 64, 5));
        game.tick(1);
        for (int x = 2; x <= 4; x++) {
            assertTrue(game.serverLevel.getBlockState(new BlockPos(x, 64, 5)).isAir(), "server " + x);
            assertTrue(game.clientLevel.getBlockState(new BlockPos(x, 64, 5)).isAir(), "client " + x);
        }
        assertNull(game.clientLevel.getBlockEntity(new BlockPos(3, 64, 5)));
        assertTrue(game.serverLevel.getBlockState(new BlockPos(0, 64, 5)).getBlock() instanceof DjControllerBlock);
        assertTrue(game.serverLevel.getBlockState(new BlockPos(1, 64, 5)).getBlock() instanceof DjControllerPartBlock);

        // Breaking a main block removes both of its wings, checked here on the client.
        assertTrue(game.breakBlock(new BlockPos(0, 64, 5)));
        game.tick(1);
        for (int x = -1; x <= 1; x++) {
            assertTrue(game.clientLevel.getBlockState(new BlockPos(x, 64, 5)).isAir(), "client " + x);
        }
    }

    @Test
    void onlyTheBottomAndSidePortsTakeWires() {
        // A wire line at y 64, z 3 from behind the speaker to x 9.
        BlockPos[] line = new BlockPos[10];
        for (int x = 0; x < line.length; x++) {
            line[x] = new BlockPos(x, 64, 3);
        }
        Launcher game = stage(line);
        BlockPos underWing = new BlockPos(2, 65, 4);   // facing east: left wing (2,65,3) sits on the line
        BlockPos underMain = new BlockPos(5, 65, 3);   // facing east: only the main sits on the line
        BlockPos inFront = new BlockPos(8, 64, 4);     // facing north: the line runs along its front
        assertTrue(game.place("dj_controller_green", underWing, Direction.EAST));
        assertTrue(game.place("dj_controller_cyan", underMain, Direction.EAST));
        assertTrue(game.place("dj_controller_yellow", inFront, Direction.NORTH));
        game.tick(2);
        // Both desks sitting above the line connect, one through its wing and one through its main
        // block.
        assertTrue(controller(game.serverLevel, underWing).isNetworkConnected());
        assertTrue(controller(game.serverLevel, underMain).isNetworkConnected());
        // The north-facing desk has the line running along its front, which is not a port, so it
        // stays unconnected.
        assertFalse(controller(game.serverLevel, inFront).isNetworkConnected());
        assertEquals(SPEAKER, controller(game.serverLevel, underMain).getControllerSpeakerPos());
        // The speaker's device list sees the same two.
        game.use(SPEAKER);
        game.tick(2);
        assertTrue(game.click("Devices") && game.click("DJ Controllers"));
        game.tick(3);
        assertTrue(game.screenText().stream().anyMatch(row -> row.contains("2 connected")), game.screenText().toString());
    }

    @Test
    void withoutASpeakerTheScreenSaysSoAndACutWireEndsTheDjSession() {
        // Unwired, used through its wing.
        Launcher game = TestGame.start("playlist/song.ogg");
        BlockPos lone = new BlockPos(-3, 64, 4);
        assertTrue(game.place("dj_controller_white", lone, Direction.EAST));
        game.tick(2);
        // For an east-facing desk, the wing north of the main block is the one used here.
        game.use(lone.north());
        game.tick(2);
        StageBoxSpeakerMenu menu = openMenu(game);
        assertTrue(menu.isDjControllerContext());
        assertFalse(menu.hasConnectedSpeaker());
        assertTrue(String.join(" ", game.screenText()).contains("Not connected"), game.screenText().toString());
        // With no speaker, Play cannot be clicked and the desk stays OFF.
        assertFalse(game.click("Play"));
        game.tick(3);
        assertEquals(DjControllerAnimationPhase.OFF, controller(game.clientLevel, lone).getAnimationPhase());
        game.breakBlock(lone);
        game.tick(2);
        // Breaking the desk closes its open screen.
        assertNull(game.screen());

        // Wired below the main, playing; cutting the wire turns it off and closes its DJ screen.
        BlockPos cut = new BlockPos(0, 63, 4);
        // The chain runs behind the speaker, down to y 63, through cut, and ends at (1,63,4) under
        // the west-facing desk's main block.
        game = stage(new BlockPos(0, 64, 3), new BlockPos(0, 63, 3), cut, new BlockPos(1, 63, 4));
        BlockPos dj = new BlockPos(1, 64, 4);
        assertTrue(game.place("dj_controller_blue", dj, Direction.WEST));
        game.tick(2);
        game.use(dj);
        game.tick(2);
        assertTrue(game.click("Play"));
        game.tick(3);
        assertNotEquals(DjControllerAnimationPhase.OFF, controller(game.clientLevel, dj).getAnimationPhase());
        assertTrue(game.breakBlock(cut));
        game.tick(3);
        assertEquals(DjControllerAnimationPhase.OFF, controller(game.clientLevel, dj).getAnimationPhase());
        // Cutting the wire both turns the animation OFF and closes the DJ screen.
        assertNull(game.screen());
    }
}
