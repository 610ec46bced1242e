/*
 * Checks stage lights driven from a speaker's Devices tab: settings arrive from screen buttons or
 * StageLightControlPacket, are clamped to ranges, reach only lights of the chosen type wired to
 * that speaker, follow playback when synced, and shape the rendered beam. stage() builds a speaker
 * with two wires running south and a laser on top of the second wire, then leaves the Devices tab
 * open so that clicks and packets act on SPEAKER. Server values come from server block entities,
 * client values from the client level and a rendered frame.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.network.StageLightControlPacket.Action;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StageLightTest {
    static final BlockPos SPEAKER = new BlockPos(0, 64, 2);
    /**
     * In most tests LASER holds a wire and the laser itself stands at LASER.above().
     */
    static final BlockPos LASER = new BlockPos(0, 64, 4);
    static final BlockPos DISCO = new BlockPos(1, 64, 4);

    /** A speaker wired (two wires south) to a laser; the speaker screen open on its Devices tab. */
    private static Launcher stage(String... songs) {
        Launcher game = TestGame.start(songs);
        game.place("stagebox_speaker", SPEAKER, Direction.NORTH);
        game.place("red_speaker_wire", SPEAKER.south(), Direction.NORTH);
        game.place("red_speaker_wire", SPEAKER.south(2), Direction.NORTH);
        game.place("stage_laser_light", LASER.above(), Direction.NORTH);
        // Three ticks let the speaker, wires and laser form a network before the screen opens.
        game.tick(3);
        game.use(SPEAKER);
        game.tick(2);
        game.click("Devices");
        game.tick(1);
        return game;
    }

    private static StageLightBlockEntity light(Launcher game, BlockPos pos) {
        return (StageLightBlockEntity) game.serverLevel.getBlockEntity(pos);
    }

    /**
     * Sends the packet as the local player, exactly as a screen control would.
     */
    private static void send(BlockPos speaker, StageLightType type, Action action, int value) {
        StageBoxNetwork.sendToServer(new StageLightControlPacket(speaker, type, action, value));
    }

    /** The farthest beam vertex of a rendered frame, relative to the light's centre. */
    private static Vec3 farthestBeamVertex(Launcher game, BlockPos lightPos) {
        // Beam vertex positions are camera-relative, so adding the camera position gives world
        // coordinates before the light's centre is subtracted.
        Vec3 camera = game.minecraft.gameRenderer.getMainCamera().getPosition();
        Vec3 far = Vec3.ZERO;
        for (float[] v : game.renderFrame().getVertexPositionsByName("stagebox_light_beam")) {
            Vec3 p = camera.add(v[0], v[1], v[2]).subtract(Vec3.atCenterOf(lightPos));
            // Keeps the longest offset; with no beam vertices the result stays Vec3.ZERO.
            far = p.length() > far.length() ? p : far;
        }
        return far;
    }

    @Test
    void aWiredLaserTakesColourAndBrightnessFromTheSpeakerScreenAndShinesABeam() {
        Launcher game = stage();
        BlockPos laser = LASER.above();
        assertTrue(game.screenText().stream().anyMatch(line -> line.contains("Lasers")), game.screenText().toString());

        // Labels show the current setting: "Power: Off" turns power on, and "Color: Cyan" steps to
        // the next colour, after which the button reads "Color: Pink".
        assertTrue(game.click("Power: Off"));
        assertTrue(game.click("Color: Cyan"));
        // Slider position 0.3 becomes 30 percent brightness.
        assertTrue(game.slide("Brightness", 0.3));
        game.tick(2);

        StageLightBlockEntity server = light(game, laser);
        assertEquals(0xFF4FA3, server.getColorRgb());
        assertEquals(30, server.getBrightnessPercent());
        assertTrue(game.serverLevel.getBlockState(laser).getValue(StageLightBlock.ACTIVE));
        // The client copy must carry the same colour and active state once it has synced.
        StageLightBlockEntity client = (StageLightBlockEntity) game.clientLevel.getBlockEntity(laser);
        assertEquals(0xFF4FA3, client.getColorRgb());
        assertTrue(client.isActive());
        assertTrue(game.screen().hostFindWidget("Color: Pink") != null);
        assertTrue(game.renderFrame().getVertexCountsByName().getOrDefault("stagebox_light_beam", 0) > 0);
    }

    @Test
    void valuesAreClampedToTheirRanges() {
        Launcher game = stage();
        StageLightBlockEntity laser = light(game, LASER.above());
        Action[] actions = {Action.SPEED, Action.BRIGHTNESS, Action.BEAM_SIZE, Action.BEAM_RANGE, Action.EFFECT};
        for (Action action : actions) {
            send(SPEAKER, StageLightType.LASER, action, 999);
        }
        // 0x7F123456 has a top byte set; only the low 24 bits, 0x123456, are kept.
        send(SPEAKER, StageLightType.LASER, Action.COLOR, 0x7F123456);
        game.tick(1);
        // Read in the order of values(): speed, brightness, beam size, range, effect, colour; 999
        // clamps to the maxima 100, 100, 100, 256 and 2.
        assertEquals(List.of(100, 100, 100, 256, 2, 0x123456), values(laser));

        for (Action action : actions) {
            send(SPEAKER, StageLightType.LASER, action, -5);
        }
        send(SPEAKER, StageLightType.LASER, Action.COLOR, StageLightBlockEntity.RAINBOW_COLOR);
        game.tick(1);
        // -5 clamps to the minima 1, 0, 0, 32 and 0, while the special RAINBOW_COLOR value is
        // stored unchanged.
        assertEquals(List.of(1, 0, 0, 32, 0, StageLightBlockEntity.RAINBOW_COLOR), values(laser));
        send(SPEAKER, StageLightType.LASER, Action.COLOR, StageLightBlockEntity.CYCLE_COLOR);
        game.tick(1);
        assertEquals(StageLightBlockEntity.CYCLE_COLOR, laser.getColorRgb());
    }

    private static List<Integer> values(StageLightBlockEntity light) {
        return List.of(light.getSpeedPercent(), light.getBrightnessPercent(), light.getBeamSizePercent(),
                light.getBeamRangeBlocks(), light.getEffectMode(), light.getColorRgb());
    }

    @Test
    void onlyLightsOfThatTypeInTheNetworkTakeTheSetting() {
        // The laser stands on a wire of this speaker and the disco ball beside it; a second
        // speaker at x=8 has its own wire and laser, and the lone laser is wired to nothing.
        Launcher game = TestGame.start();
        game.place("stagebox_speaker", SPEAKER, Direction.NORTH);
        game.place("red_speaker_wire", SPEAKER.south(), Direction.NORTH);
        game.place("red_speaker_wire", LASER, Direction.NORTH);
        game.place("stage_laser_light", LASER.above(), Direction.NORTH);
        game.place("disco_ball_light", DISCO, Direction.NORTH);
        BlockPos other = new BlockPos(8, 64, 2);
        game.place("stagebox_speaker", other, Direction.NORTH);
        game.place("blue_speaker_wire", other.south(), Direction.NORTH);
        game.place("stage_laser_light", other.south(2), Direction.NORTH);
        BlockPos lone = new BlockPos(12, 64, 8);
        game.place("stage_laser_light", lone, Direction.NORTH);
        game.tick(3);
        game.use(SPEAKER);
        game.tick(2);
        game.click("Devices");

        // The colour click reaches lasers only, leaving the disco ball at its default colour, and
        // the spread click makes the disco ball wide-spread.
        game.click("Color: Cyan");
        game.click("Spread: Directional");
        // DISCO_SPREAD is sent with the laser type, and the disco ball stays wide-spread
        // afterwards, so it ignores a packet aimed at lasers.
        send(SPEAKER, StageLightType.LASER, Action.DISCO_SPREAD, 0);
        // This packet names the other speaker, whose screen is not open; its laser keeps the
        // default colour.
        send(other, StageLightType.LASER, Action.COLOR, 0x123456);
        game.tick(2);

        assertEquals(0xFF4FA3, light(game, LASER.above()).getColorRgb());
        assertEquals(StageLightBlockEntity.DEFAULT_DISCO_COLOR, light(game, DISCO).getColorRgb());
        assertTrue(light(game, DISCO).isDiscoWideSpread());
        for (BlockPos pos : new BlockPos[] {other.south(2), lone}) {
            StageLightBlockEntity untouched = light(game, pos);
            assertEquals(StageLightBlockEntity.DEFAULT_LASER_COLOR, untouched.getColorRgb(), pos.toString());
            // A null controller position means the light is bound to no speaker.
            assertNull(untouched.getSyncControllerPos(), pos.toString());
        }
    }

    @Test
    void syncedLightsFollowPlaybackAndALaterLightTakesTheNetworkSettings() {
        Launcher game = stage("party/song.ogg");
        BlockPos laser = LASER.above();
        game.click("Color: Cyan");
        // Clicking "Sync: Off" turns the laser's sync on.
        game.click("Sync: Off");
        game.tick(2);
        // ACTIVE is asked for while the speaker is silent, so the synced laser still stays off.
        send(SPEAKER, StageLightType.LASER, Action.ACTIVE, 1);
        game.tick(2);
        assertFalse(light(game, laser).isActive());

        game.click("Music");
        game.click("song");
        game.click("Play");
        game.tick(4);
        assertTrue(light(game, laser).isActive());
        // The late laser goes at (0,64,6), with a new wire at (0,64,5) joining it to the chain.
        BlockPos late = LASER.south(2);
        game.place("red_speaker_wire", LASER.south(), Direction.NORTH);
        game.place("stage_laser_light", late, Direction.NORTH);
        game.tick(4);
        StageLightBlockEntity lateLight = light(game, late);
        // On joining, the late laser takes the network's laser colour and sync setting, and it
        // lights up because music is playing.
        assertEquals(0xFF4FA3, lateLight.getColorRgb());
        assertTrue(lateLight.isSyncWithSpeaker());
        assertTrue(game.serverLevel.getBlockState(late).getValue(StageLightBlock.ACTIVE));

        game.click("Stop");
        game.tick(4);
        assertFalse(game.serverLevel.getBlockState(laser).getValue(StageLightBlock.ACTIVE));
        assertFalse(lateLight.isActive());
    }

    @Test
    void aBlockCutsTheBeamShort() {
        Launcher game = stage();
        BlockPos laser = LASER.above();
        // Turns the laser on.
        game.click("Power: Off");
        game.tick(2);
        Vec3 free = farthestBeamVertex(game, laser);
        // With nothing in the way the beam reaches more than 100 blocks.
        assertTrue(free.length() > 100, free.toString());

        // a 3x3x3 stone cube centred 6 blocks along the beam
        BlockPos centre = BlockPos.containing(Vec3.atCenterOf(laser).add(free.normalize().scale(6)));
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    // Flag 3 updates neighbours and sends the change to clients, so the rendered
                    // frame sees the stone.
                    game.serverLevel.setBlock(centre.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
                }
            }
        }
        game.tick(1);
        double cut = farthestBeamVertex(game, laser).length();
        assertTrue(cut > 3 && cut < 7, "beam length " + cut);
    }
}
