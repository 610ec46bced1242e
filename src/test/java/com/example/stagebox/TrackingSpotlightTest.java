/*
 * Exercises a tracking spotlight wired to a speaker and edited from the speaker screen's spotlight
 * tab: button clicks stage settings, Apply sends them, and the server resolves a target player
 * while the client eases pan and tilt toward it. stage() and apply() fix the order: open the tab,
 * click, Apply, then wait 40 ticks. Lighting is checked by placing a parrot on the client and
 * asking TrackingSpotlightClientLighting to adjust a dim packed light for that entity.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.client.renderer.TrackingSpotlightClientLighting;
import com.mojang.authlib.GameProfile;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.main.Launcher;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Parrot;
import org.junit.jupiter.api.Test;

class TrackingSpotlightTest {
    static final BlockPos SPEAKER = new BlockPos(0, 64, 2), SPOT = new BlockPos(0, 64, 4);
    static final String BEAM = "stagebox_tracking_spotlight_beam";
    /**
     * Packs block light 2 with sky light 7; inside the beam the block light should rise to 15
     * while the sky light stays 7.
     */
    static final int DIM = LightTexture.pack(2, 7);

    /** A speaker wired to a spotlight (facing north), the speaker screen open on the spotlight tab. */
    static Launcher stage() {
        Launcher game = TestGame.start();
        game.place("stagebox_speaker", SPEAKER, Direction.NORTH);
        game.place("red_speaker_wire", SPEAKER.south(), Direction.NORTH);
        // The spotlight sits just south of the single wire at (0,64,3), which links it to the
        // speaker.
        game.place("tracking_spotlight", SPOT, Direction.NORTH);
        game.tick(2);
        game.use(SPEAKER);
        game.tick(2);
        game.click("Devices");
        game.click("Tracking Spotlights");
        game.tick(3);
        return game;
    }

    /** Clicks the editor's buttons, then Apply; waits for the packet, a target refresh and the client easing. */
    static void apply(Launcher game, String... clicks) {
        for (String label : clicks) {
            game.click(label);
        }
        assertTrue(game.click("Apply"));
        game.tick(40);
    }

    static TrackingSpotlightBlockEntity server(Launcher game) {
        return (TrackingSpotlightBlockEntity) game.serverLevel.getBlockEntity(SPOT);
    }

    static TrackingSpotlightBlockEntity client(Launcher game) {
        return (TrackingSpotlightBlockEntity) game.clientLevel.getBlockEntity(SPOT);
    }

    static int light(Launcher game, double x, double y, double z) {
        // A parrot added to the client level serves as a probe entity at the given spot; the light
        // is adjusted with partial tick 0.5.
        Parrot parrot = new Parrot(game.clientLevel);
        game.clientLevel.addEntity(parrot);
        parrot.moveTo(x, y, z, 0.0F, 0.0F);
        return TrackingSpotlightClientLighting.adjustPackedLight(parrot, 0.5F, DIM);
    }

    @Test
    void theSpotlightFollowsThePlayerAndLightsIt() {
        Launcher game = stage();
        apply(game, "Power", "Mode"); // on, nearest player
        for (double[] p : new double[][] {{-4, 62, 7}, {4, 63, 6}}) {
            game.move(p[0], p[1], p[2]);
            game.tick(40);
            assertEquals(game.player.getUUID(), server(game).getResolvedTargetUuid());
            // aimed at the player's feet (no floor here) from the lens pivot
            double dx = p[0] - 0.5, dy = p[1] + 0.08 - 64.49, dz = p[2] - 4.5;
            // For (4,63,6): dx=3.5, dz=1.5 and dy=-1.41, so atan2(-3.5,1.5) is about -66.8°, the
            // expected pan is wrap(-246.8) = 113.2°, and the tilt is atan2(1.41, 3.81), about
            // 20.3°.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            assertEquals(Mth.wrapDegrees(yaw - 180.0F), Mth.wrapDegrees(client(game).getRenderPan(1.0F)), 0.5F);
            assertEquals(Math.toDegrees(Math.atan2(-dy, Math.hypot(dx, dz))), client(game).getRenderTilt(1.0F), 0.5);
        }
        assertTrue(game.renderFrame().getVertexCountsByName().getOrDefault(BEAM, 0) > 0);
        // what EntityRendererMixin hands the entity renderer: full block light in the beam, sky light kept; none beside it
        assertEquals(LightTexture.pack(15, 7), light(game, 4, 63, 6));
        assertEquals(DIM, light(game, 1, 63, 9));
    }

    @Test
    void anInvalidTargetIsKeptOut() {
        Launcher game = stage();
        ServerPlayer alex = join(game, "Alex", 3, 64, 8), bo = join(game, "Bo", -3, 64, 8);
        game.tick(25); // the tab's list refresh brings the players
        apply(game, "Power", "Mode", "Mode", "Target"); // on, selected player, Alex (players sorted by name)
        assertEquals(alex.getUUID(), server(game).getSettings().selectedTargetUuid());
        assertEquals(alex.getUUID(), server(game).getResolvedTargetUuid());
        assertEquals("Alex", server(game).getResolvedTargetName());

        game.click("Target"); // Bo, who leaves before Apply
        // Bo is picked and then removed before Apply, and the server keeps Alex.
        game.server.getPlayerList().hostRemove(bo);
        apply(game);
        assertEquals(alex.getUUID(), server(game).getSettings().selectedTargetUuid());
        ServerPlayer cy = join(game, "Cy", 0, 64, 9);
        game.tick(25);
        game.click("Target"); // Cy, who turns spectator before Apply
        // A player who turns spectator after being picked is kept out in the same way.
        cy.hostSpectator = true;
        apply(game);
        assertEquals(alex.getUUID(), server(game).getSettings().selectedTargetUuid());
        assertEquals(alex.getUUID(), server(game).getResolvedTargetUuid());

        // the selected player out of the tracking range is no target until it comes back
        alex.hostMoveTo(100, 64, 8, 0.0F, 0.0F);
        // Twelve ticks give the server time to refresh the resolved target.
        game.tick(12);
        assertNull(server(game).getResolvedTargetUuid());
        alex.hostMoveTo(3, 64, 8, 0.0F, 0.0F);
        game.tick(12);
        assertEquals(alex.getUUID(), server(game).getResolvedTargetUuid());
    }

    @Test
    void fixedModeDoesNotTrack() {
        Launcher game = stage();
        apply(game, "Power", "Mode");
        game.move(-4, 62, 7);
        game.tick(40);
        assertEquals(game.player.getUUID(), client(game).getResolvedTargetUuid());
        // The Pan slider at 0.75 sets the home pan, which the test expects to land at 90 degrees,
        // give or take 2.
        assertTrue(game.slide("Pan", 0.75));
        apply(game, "Mode", "Mode"); // selected, then fixed
        int homePan = server(game).getSettings().homePanDegrees();
        assertEquals(90, homePan, 2);
        assertNull(server(game).getResolvedTargetUuid());
        assertNull(client(game).getResolvedTargetUuid());
        assertNull(client(game).getClientTargetPlayer());
        assertEquals(homePan, Mth.wrapDegrees(client(game).getRenderPan(1.0F)), 0.01F);
        // In fixed mode the lens rests at the home pan with a 45 degree tilt, has no client target
        // and leaves the player unlit.
        assertEquals(45.0F, client(game).getRenderTilt(1.0F), 0.01F);
        assertEquals(DIM, light(game, -4, 62, 7));
    }

    @Test
    void powerOffDropsTheTargetAndTheBeam() {
        Launcher game = stage();
        apply(game, "Power", "Mode");
        game.move(-4, 62, 7);
        game.tick(40);
        apply(game, "Power"); // off
        assertNull(server(game).getResolvedTargetUuid());
        assertFalse(game.clientLevel.getBlockState(SPOT).getValue(TrackingSpotlightBlock.ACTIVE));
        Map<String, Integer> counts = game.renderFrame().getVertexCountsByName();
        assertEquals(0, counts.getOrDefault(BEAM, 0));
        // Even with the beam gone, the fixture is still drawn with the entity_cutout_no_cull
        // render type.
        assertTrue(counts.getOrDefault("entity_cutout_no_cull", 0) > 0); // the fixture is still drawn
        assertEquals(DIM, light(game, -4, 62, 7));

        // synced with a silent speaker, power on is overruled
        apply(game, "Power", "Sync");
        assertTrue(server(game).getSettings().syncWithSpeaker());
        // Syncing with a silent speaker leaves the spotlight inactive although power was clicked
        // on.
        assertFalse(server(game).getSettings().active());
    }

    static ServerPlayer join(Launcher game, String name, double x, double y, double z) {
        // Places the player with a null connection and a UUID derived from the name's bytes, so
        // the same name always gives the same UUID.
        ServerPlayer player = game.server.getPlayerList().hostPlaceNewPlayer(game.serverLevel, null,
                new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.hostMoveTo(x, y, z, 0.0F, 0.0F);
        return player;
    }
}
