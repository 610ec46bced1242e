/*
 * Drives a running game by placing blocks, ticking, clicking screen buttons and moving the player,
 * then checks server block entities and the client sound manager. Every test builds the same
 * stage: two north-facing speakers and a wire row behind them, with B joined only once wireB runs.
 * play opens a speaker's screen, picks a song and presses Play, and leaves that screen open, so
 * later clicks such as Stop act on the same speaker. The tests cover networks merging and
 * splitting, auto-pause by player distance, client decode errors reported to the server, and
 * lights that follow playback.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.network.SpeakerPlaybackErrorPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

/** Speakers wired together play as one network (P10-P13, P15, P19). Both speakers face north; wires run behind them. */
class SpeakerNetworkTest {
    // A's part is at (1,64,2), B's at (5,64,2); the wire row z=3 runs behind A's part and B's main block.
    private static final BlockPos A = new BlockPos(0, 64, 2);
    private static final BlockPos B = new BlockPos(4, 64, 2);
    private static final String SONG = "party/song.ogg";

    /**
     * Wires x=1..3 of the row but leaves x=4, behind B, empty, so B starts unjoined; assertTrue
     * fails the test at once if any placement is refused.
     */
    private static Launcher stage(String... songs) {
        Launcher game = TestGame.start(songs);
        assertTrue(game.place("stagebox_speaker", A, Direction.NORTH));
        assertTrue(game.place("stagebox_speaker", B, Direction.NORTH));
        for (int x = 1; x <= 3; x++) {
            // Red at x=1 and x=2 and blue at x=3 still form one link once B is wired, so wires of
            // different colours connect to each other.
            assertTrue(game.place(x < 3 ? "red_speaker_wire" : "blue_speaker_wire", new BlockPos(x, 64, 3), Direction.NORTH));
        }
        return game;
    }

    private static void wireB(Launcher game) {
        assertTrue(game.place("blue_speaker_wire", new BlockPos(4, 64, 3), Direction.NORTH));
    }

    /**
     * Gives the screen two ticks to open, picks the song by its button label and presses Play,
     * then waits four ticks for the network and the client sound to start.
     */
    private static void play(Launcher game, BlockPos speaker, String songLabel) {
        game.use(speaker);
        game.tick(2);
        game.click(songLabel);
        game.click("Play");
        game.tick(4);
    }

    /**
     * Reads the server-side copy; the cast throws if pos holds a different kind of block entity.
     */
    private static StageBoxSpeakerBlockEntity speaker(Launcher game, BlockPos pos) {
        return (StageBoxSpeakerBlockEntity) game.serverLevel.getBlockEntity(pos);
    }

    /**
     * Counts sounds on the client, where a network plays as one sound rather than one sound per
     * speaker.
     */
    private static List<SoundInstance> sounds(Launcher game) {
        return game.minecraft.getSoundManager().getPlayingSounds();
    }

    @Test
    void playOnOneWiredSpeakerPlaysBothAsOneSoundUntilTheWireIsCut() {
        Launcher game = stage(SONG);
        wireB(game);
        // Play is pressed on B, yet A starts as well, so one Play reaches every speaker in the
        // network.
        play(game, B, "song");

        StageBoxSpeakerBlockEntity a = speaker(game, A), b = speaker(game, B);
        for (StageBoxSpeakerBlockEntity s : List.of(a, b)) {
            assertEquals(StageBoxPlaybackState.PLAYING, s.getPlaybackState());
            assertEquals(SONG, s.getPlayingSongPath());
            assertTrue(s.isActive());
            assertEquals(A.asLong(), s.getAudioNetworkId(), "the master is the lowest speaker");
        }
        // The same revision and start tick mean both speakers share one session, so the client can
        // derive one playback position for both.
        assertEquals(a.getPlaybackRevision(), b.getPlaybackRevision());
        assertEquals(a.getPlayStartGameTime(), b.getPlayStartGameTime());
        assertEquals(1, sounds(game).size());
        SoundInstance sound = sounds(game).get(0);
        assertEquals(1.0, sound.getX(), 1e-6, "the sound sits at the nearest playing speaker (A)");
        assertEquals(2.0F, sound.getVolume(), 1e-4F, "two speakers within 6 blocks add up");
        // Bytes read above zero show the audio is actually being streamed, not only registered as
        // a sound.
        assertTrue(game.minecraft.getSoundManager().getBytesRead(sound) > 0);
        // Standing at x=5.5, beside B's part, a single tick is enough for the sound to move to
        // x=5.0.
        game.move(5.5, 64, 0.5);
        game.tick(1);
        assertEquals(5.0, sounds(game).get(0).getX(), 1e-6, "now B is the nearest");

        // Cutting x=2 leaves x=1 behind A's part and x=3..4 behind B, so B becomes its own network
        // and its own master.
        assertTrue(game.breakBlock(new BlockPos(2, 64, 3)));
        game.tick(3);
        assertEquals(B.asLong(), speaker(game, B).getAudioNetworkId());
        assertEquals(2, sounds(game).size(), "two networks, one sound each");
        // This Stop goes to B, whose screen is still open from play.
        game.click("Stop");
        game.tick(3);
        assertEquals(StageBoxPlaybackState.STOPPED, speaker(game, B).getPlaybackState());
        assertEquals(StageBoxPlaybackState.PLAYING, speaker(game, A).getPlaybackState(), "A is left alone");
        assertTrue(speaker(game, A).isActive());
        assertEquals(1, sounds(game).size());
    }

    @Test
    void onlyAWireDirectlyBehindJoinsAndAJoinedSpeakerTakesThePlayingState() {
        Launcher game = stage(SONG);
        // B is not wired yet, so playing A leaves B stopped.
        play(game, A, "song");
        assertEquals(StageBoxPlaybackState.STOPPED, speaker(game, B).getPlaybackState());

        // A wire touching B's side (next to the wire row) does not connect it.
        assertTrue(game.place("red_speaker_wire", new BlockPos(3, 64, 2), Direction.NORTH));
        game.tick(3);
        assertEquals(StageBoxPlaybackState.STOPPED, speaker(game, B).getPlaybackState());
        // B keeps its own network id, so a side-touching wire does not merge it.
        assertNotEquals(A.asLong(), speaker(game, B).getAudioNetworkId());

        // The wire behind B joins it: the stopped speaker takes the network's playing session, in step.
        wireB(game);
        game.tick(3);
        StageBoxSpeakerBlockEntity a = speaker(game, A), b = speaker(game, B);
        assertEquals(StageBoxPlaybackState.PLAYING, b.getPlaybackState());
        assertEquals(SONG, b.getPlayingSongPath());
        assertEquals(a.getPlaybackRevision(), b.getPlaybackRevision());
        assertEquals(a.getPlayStartGameTime(), b.getPlayStartGameTime());
        assertEquals(A.asLong(), b.getAudioNetworkId());
        assertTrue(b.isActive());
        assertEquals(1, sounds(game).size());
    }

    @Test
    void theNetworkPausesWithoutPlayersWithin128BlocksAndResumesWhenOneComesBack() {
        Launcher game = stage(SONG);
        wireB(game);
        play(game, A, "song");
        int ticksBefore = speaker(game, A).getSynchronizedPlaybackTicks();

        // 128.5 blocks from A's centre, 124.5 from B's: only B stays active and the one sound comes from B.
        game.move(129.5, 64, 0.5);
        game.tick(2);
        assertTrue(speaker(game, A).isAutoPaused());
        assertFalse(speaker(game, A).isActive());
        assertTrue(speaker(game, B).isActive());
        assertEquals(1, sounds(game).size());
        assertEquals(5.0, sounds(game).get(0).getX(), 1e-6);

        // At x=300 both speakers are beyond the 128-block range.
        game.move(300, 64, 0.5);
        game.tick(10);
        for (BlockPos pos : List.of(A, B)) {
            assertEquals(StageBoxPlaybackState.PLAYING, speaker(game, pos).getPlaybackState(), "still logically playing");
            assertTrue(speaker(game, pos).isAutoPaused());
            assertFalse(speaker(game, pos).isActive());
        }
        assertTrue(sounds(game).isEmpty());

        game.move(0.5, 64, 0.5);
        game.tick(2);
        for (BlockPos pos : List.of(A, B)) {
            assertFalse(speaker(game, pos).isAutoPaused());
            assertTrue(speaker(game, pos).isActive());
        }
        assertEquals(1, sounds(game).size());
        // Between the two readings 2 + 10 + 2 = 14 ticks pass, so the synced count must grow by at
        // least that even while auto-paused.
        assertTrue(speaker(game, A).getSynchronizedPlaybackTicks() >= ticksBefore + 14, "time kept running");
    }

    @Test
    void aSongTheClientCannotDecodeStopsTheWholeNetworkAndTellsThePlayer() throws Exception {
        Launcher game = stage(SONG, "party/broken.ogg");
        wireB(game);
        // Overwrites the copied test song with plain text under the same name, so the server still
        // lists the song but the client cannot decode it.
        Files.write(TestGame.MUSIC.resolve("party/broken.ogg"), "not an ogg file at all".getBytes());
        play(game, B, "broken");
        // The extra ticks let the client fail, report back and the server stop every speaker.
        game.tick(4);
        for (BlockPos pos : List.of(A, B)) {
            assertEquals(StageBoxPlaybackState.STOPPED, speaker(game, pos).getPlaybackState());
            assertFalse(speaker(game, pos).isActive());
        }
        assertTrue(sounds(game).isEmpty());
        // Exactly one message reaches the player, shown on the action bar and naming the song.
        assertEquals(1, game.player.hostMessages.size());
        assertTrue(game.player.hostMessages.get(0).actionBar());
        assertTrue(game.player.hostMessages.get(0).message().getString().contains("broken"));

        // Reports for an older revision, or from a player farther than 144 blocks, are ignored.
        game.click("song");
        game.click("Play");
        game.tick(3);
        int revision = speaker(game, A).getPlaybackRevision();
        // revision - 1 names an earlier session, so the report must not stop the current one.
        StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(A, SONG, revision - 1));
        game.tick(2);
        assertEquals(StageBoxPlaybackState.PLAYING, speaker(game, A).getPlaybackState());
        // At x=200 the player is more than 144 blocks away, so even a report for the current
        // revision is ignored.
        game.move(200, 64, 0.5);
        StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(A, SONG, revision));
        game.tick(2);
        assertEquals(StageBoxPlaybackState.PLAYING, speaker(game, A).getPlaybackState());
    }

    @Test
    void aSyncedLightFollowsPlayAndStopAndAnUnsyncedOneDoesNot() {
        Launcher game = stage(SONG);
        wireB(game);
        // Both lights sit one block south of the wire row, beside the wires at x=2 and x=3.
        BlockPos laserPos = new BlockPos(2, 64, 4), discoPos = new BlockPos(3, 64, 4);
        assertTrue(game.place("stage_laser_light", laserPos, Direction.NORTH));
        assertTrue(game.place("disco_ball_light", discoPos, Direction.NORTH));
        game.use(B);
        game.tick(2);
        game.click("Devices");
        // Labels show the current state, so clicking "Sync: Off" turns the laser's sync on.
        game.click("Sync: Off"); // the laser's
        game.tick(2);
        game.click("Music");
        StageLightBlockEntity laser = (StageLightBlockEntity) game.serverLevel.getBlockEntity(laserPos);
        StageLightBlockEntity disco = (StageLightBlockEntity) game.serverLevel.getBlockEntity(discoPos);
        assertTrue(laser.isSyncWithSpeaker());
        assertFalse(disco.isSyncWithSpeaker());
        // Sync is on but nothing plays yet, so the laser stays off.
        assertFalse(laser.isActive());

        game.click("song");
        game.click("Play");
        game.tick(3);
        assertTrue(laser.isActive());
        // The disco ball never had sync turned on, so playback leaves it off.
        assertFalse(disco.isActive());

        // Stage lights follow the logical playback: they stay on while the network is auto-paused.
        game.move(300, 64, 0.5);
        game.tick(3);
        assertTrue(laser.isActive());
        game.move(0.5, 64, 0.5);
        game.use(B);
        game.tick(2);
        game.click("Stop");
        game.tick(3);
        assertFalse(laser.isActive());
        assertFalse(disco.isActive());
    }
}
