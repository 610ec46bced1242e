package com.example.stagebox;

import static com.example.stagebox.network.SpeakerActionPacket.Action.*;
import static com.example.stagebox.speaker.StageBoxPlaybackState.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundInstance;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxOggDurationCache;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class SpeakerMusicTest {
    private static final BlockPos POS = new BlockPos(0, 64, 2);

    @Test
    void aSongPickedOnTheScreenPlaysThroughTheSpeaker() {
        Launcher game = open("Mix/alpha.ogg", "Mix/beta.ogg");
        assertEquals(0, translucentVertices(game));
        game.click("beta");
        game.click("Play");
        game.tick(30);
        assertEquals("PLAYING Mix/beta.ogg active sounding 80", state(game) + " " + speaker(game).getPlayingDurationTicks());
        assertTrue(ticks(game) >= 28, "progress " + ticks(game));
        StageBoxSpeakerSoundInstance sound = sound(game);
        assertTrue(game.minecraft.getSoundManager().getBytesRead(sound) > 0);
        assertEquals(8000.0F, game.minecraft.getSoundManager().getFormat(sound).getSampleRate());
        List<String> screen = game.screenText();
        assertTrue(screen.contains("> beta") && screen.contains("0:01 / 0:04"), screen.toString());
        assertTrue(translucentVertices(game) > 0);

        game.breakBlock(POS);
        game.tick(1);
        assertTrue(sound.isStopped() && game.minecraft.getSoundManager().getPlayingSounds().isEmpty());
    }

    @Test
    void theLibraryHoldsOggSongsOfPlaylistFoldersAndTheScreenBrowsesIt() throws IOException {
        Launcher game = open("beta/Loud.OGG", "Alpha/s1.ogg", "Alpha/s2.ogg", "Alpha/s3.ogg", "Alpha/s4.ogg",
                "Alpha/s5.ogg", "Alpha/s6.ogg", "Alpha/s7.ogg", "Alpha/s8.ogg", "Alpha/s9.ogg");
        Files.createDirectories(TestGame.MUSIC.resolve("Empty"));
        Files.createDirectories(TestGame.MUSIC.resolve("Alpha/folder.ogg"));
        Files.writeString(TestGame.MUSIC.resolve("Alpha/notes.txt"), "not a song");
        Files.writeString(TestGame.MUSIC.resolve("loose.ogg"), "outside a playlist");
        var library = StageBoxMusicLibrary.scanLibrary();
        assertEquals(List.of("Alpha", "beta"), library.playlists().stream().map(StageBoxMusicLibrary.MusicPlaylist::name).toList());
        assertEquals(9, library.songsForPlaylist("alpha").size());
        assertEquals(new StageBoxMusicLibrary.MusicSong("beta", "beta/Loud.OGG", "Loud"), library.findSong("beta\\Loud.OGG"));
        assertEquals("Alpha/s1.ogg", StageBoxMusicLibrary.normalizeSongPath(" Alpha\\./s1.ogg "));
        for (String bad : List.of("../Alpha/s1.ogg", "Alpha/../s1.ogg", "/Alpha/s1.ogg", "Alpha/s1.mp3")) {
            assertEquals("", StageBoxMusicLibrary.normalizeSongPath(bad), bad);
        }

        assertEquals(List.of("s1", "s7"), songRange(game));
        game.click("Shuffle");
        List<String> shuffled = songRows(game);
        assertTrue(game.click("beta") && game.click("Alpha")); // browsing the playlist again keeps the shuffled order
        assertEquals(shuffled, songRows(game));
        game.click("Shuffle");
        assertEquals(List.of("s1", "s2", "s3", "s4", "s5", "s6", "s7"), songRows(game));
        game.screen().hostClick(game.screen().hostFindWidgets("v").get(1)); // the songs' down arrow
        assertEquals(List.of("s2", "s8"), songRange(game));
        AbstractWidget row = game.screen().hostFindWidget("s5");
        game.screen().hostScroll(row.getX() + 4, row.getY() + 4, -1);
        game.screen().hostScroll(row.getX() + 4, row.getY() + 4, -1);
        assertEquals(List.of("s3", "s9"), songRange(game));
        game.type("S4");
        assertEquals(List.of("s4", "s4"), songRange(game));
        assertTrue(game.screen().hostFindWidgets("  beta").isEmpty());

        StageBoxNetwork.sendToServer(new SpeakerActionPacket(POS, PLAY, "Alpha", "Alpha/../../s1.ogg", 100, 0, 80));
        game.tick(1);
        assertEquals("STOPPED  Alpha 1", state(game) + " " + speaker(game).getSelectedPlaylistName() + " " + speaker(game).getPlaybackRevision());
    }

    @Test
    void theDurationIsTheLastCompletePageGranuleOverTheVorbisRate() throws IOException {
        TestGame.start("Mix/a.ogg");
        Path song = TestGame.MUSIC.resolve("Mix/a.ogg");
        byte[] bytes = Files.readAllBytes(song);
        assertEquals(80, StageBoxOggDurationCache.getDurationTicks("Mix\\a.ogg"));
        byte[] doubleRate = bytes.clone();
        int rate = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("\u0001vorbis") + 12;
        doubleRate[rate] = (byte) 0x80;
        doubleRate[rate + 1] = 0x3E; // 16000 Hz
        Files.write(TestGame.MUSIC.resolve("Mix/fast.ogg"), doubleRate);
        assertEquals(40, StageBoxOggDurationCache.getDurationTicks("Mix/fast.ogg"));
        Files.write(TestGame.MUSIC.resolve("Mix/cut.ogg"), Arrays.copyOf(bytes, bytes.length - 10));
        assertEquals(0, StageBoxOggDurationCache.getDurationTicks("Mix/cut.ogg"));
        Files.writeString(TestGame.MUSIC.resolve("Mix/text.ogg"), "no ogg here");
        assertEquals(0, StageBoxOggDurationCache.getDurationTicks("Mix/text.ogg"));

        Files.write(song, doubleRate);
        Files.setLastModifiedTime(song, FileTime.fromMillis(1_000_000L)); // same size, another time: read again
        assertEquals(40, StageBoxOggDurationCache.getDurationTicks("Mix/a.ogg"));
    }

    @Test
    void pauseKeepsThePositionResumeGoesOnAndStopResetsIt() {
        Launcher game = playing("Mix/a.ogg");
        game.click("Pause");
        game.tick(1);
        int pausedAt = ticks(game);
        assertEquals("PAUSED Mix/a.ogg", state(game));
        game.tick(20);
        assertEquals(pausedAt, ticks(game));

        game.click("Resume");
        game.tick(10);
        assertEquals("PLAYING Mix/a.ogg active sounding", state(game));
        assertEquals(pausedAt + 10, ticks(game));

        game.click("Stop");
        game.tick(1);
        int revision = speaker(game).getPlaybackRevision();
        for (SpeakerActionPacket.Action action : List.of(STOP, PAUSE, RESUME, SEEK)) {
            send(game, action, 50, 40);
        }
        assertEquals("STOPPED Mix/a.ogg 0 " + revision, state(game) + " " + ticks(game) + " " + speaker(game).getPlaybackRevision());
    }

    @Test
    void aClickOnTheProgressBarSeeksWithinTheSong() {
        Launcher game = playing("Mix/a.ogg");
        StageBoxSpeakerSoundInstance before = sound(game);
        assertTrue(game.slide("0:00 /", 0.5));
        game.tick(1);
        assertEquals(41, ticks(game));
        StageBoxSpeakerSoundInstance after = sound(game);
        assertTrue(before.isStopped() && after != before);

        game.click("Pause");
        game.tick(1);
        assertTrue(game.slide("/ 0:04", 0.25));
        game.tick(1);
        assertEquals("PAUSED Mix/a.ogg 20", state(game) + " " + ticks(game));
        send(game, SEEK, 100, 500);
        assertEquals(79, ticks(game));
        send(game, SEEK, 100, -7);
        assertEquals(0, ticks(game));

        StageBoxNetwork.sendToServer(new SpeakerActionPacket(POS, PLAY, "Mix", "Mix/a.ogg", 100, 30, 80));
        game.tick(1);
        assertEquals("PLAYING 31", speaker(game).getPlaybackState() + " " + ticks(game));
    }

    @Test
    void theVolumeFollowsTheSliderWithinZeroToHundredAndFadesWithDistance() {
        Launcher game = playing("Mix/a.ogg");
        assertTrue(game.slide("Volume", 0.4));
        game.tick(2);
        assertEquals(40, speaker(game).getVolumePercent());
        assertEquals(0.4F, sound(game).getVolume(), 1.0E-4F);
        send(game, VOLUME, -20, 0);
        assertEquals(0, speaker(game).getVolumePercent());
        send(game, VOLUME, 150, 0);
        assertEquals(100, speaker(game).getVolumePercent());
        game.tick(1);
        assertEquals(1.0F, sound(game).getVolume());
        game.move(1.0, 65.2, 2.5 + 67.0); // 67 blocks from the cabinet centre: halfway between 6 and 128
        game.tick(1);
        assertEquals(0.5F, sound(game).getVolume(), 1.0E-4F);
    }

    @Test
    void nextAndPreviousCycleAndAtTheEndTheNextOfThePlaylistPlaysOrTheSpeakerStops() {
        Launcher game = playing("Mix/a.ogg", "Mix/b.ogg", "Solo/only.ogg");
        for (String[] step : new String[][] {{"Previous", "b"}, {"Next", "a"}, {"Next", "b"}}) {
            game.click(step[0]);
            game.tick(1);
            assertEquals("PLAYING Mix/" + step[1] + ".ogg active sounding", state(game), step[0]);
        }
        game.tick(81);
        assertEquals("PLAYING Mix/a.ogg active sounding", state(game));
        assertEquals("Mix/a.ogg", sound(game).getSongPath());

        game.click("Solo");
        game.click("only");
        game.tick(82);
        assertEquals("STOPPED Solo/only.ogg", state(game));
    }

    @Test
    void aSavedSpeakerLoadsItsPlayback() {
        Launcher game = playing("Mix/a.ogg");
        send(game, VOLUME, 30, 0);
        int revision = speaker(game).getPlaybackRevision();
        int ticks = ticks(game);
        game.serverLevel.hostReloadBlockEntity(POS);
        StageBoxSpeakerBlockEntity loaded = speaker(game);
        assertEquals("PLAYING Mix/a.ogg active sounding 30 " + revision + " " + ticks, state(game) + " " + loaded.getVolumePercent()
                + " " + loaded.getPlaybackRevision() + " " + ticks(game));
        game.tick(5);
        assertEquals(ticks + 5, ticks(game));

        CompoundTag legacy = new CompoundTag();
        legacy.putString("PlayingSongPath", "Mix\\a.ogg");
        legacy.putBoolean("WantsPlayback", true);
        legacy.putInt("VolumePercent", 300);
        assertLoads(game, legacy, "PLAYING 0 100 Mix");
        legacy.remove("WantsPlayback");
        legacy.remove("VolumePercent");
        legacy.putInt("PlaybackTicks", 15);
        assertLoads(game, legacy, "PAUSED 15 100 Mix");
        legacy.putString("PlaybackState", "PLAYING");
        legacy.putString("PlayingSongPath", "../a.ogg");
        assertLoads(game, legacy, "STOPPED 0 100 ");
    }

    private static void assertLoads(Launcher game, CompoundTag tag, String expected) {
        StageBoxSpeakerBlockEntity speaker = new StageBoxSpeakerBlockEntity(POS, game.serverLevel.getBlockState(POS));
        speaker.loadWithComponents(tag, game.serverLevel.registryAccess());
        assertEquals(expected, speaker.getPlaybackState() + " " + speaker.getPlaybackTicks() + " "
                + speaker.getVolumePercent() + " " + speaker.getPlayingPlaylistName());
    }

    private static Launcher open(String... songs) {
        Launcher game = TestGame.start(songs);
        assertTrue(game.place("stagebox_speaker", POS, Direction.NORTH));
        game.use(POS);
        game.tick(2);
        return game;
    }

    private static Launcher playing(String... songs) {
        Launcher game = open(songs);
        game.click("Play");
        game.tick(10);
        return game;
    }

    private static void send(Launcher game, SpeakerActionPacket.Action action, int volume, int ticks) {
        StageBoxNetwork.sendToServer(new SpeakerActionPacket(POS, action, "", "", volume, ticks, 80));
        game.tick(1);
    }

    private static StageBoxSpeakerBlockEntity speaker(Launcher game) {
        return (StageBoxSpeakerBlockEntity) game.serverLevel.getBlockEntity(POS);
    }

    private static String state(Launcher game) { // server state and song; ACTIVE on both sides; a sound playing
        boolean active = game.serverLevel.getBlockState(POS).getValue(StageBoxSpeakerBlock.ACTIVE)
                && game.clientLevel.getBlockState(POS).getValue(StageBoxSpeakerBlock.ACTIVE);
        return speaker(game).getPlaybackState() + " " + speaker(game).getPlayingSongPath() + (active ? " active" : "")
                + (game.minecraft.getSoundManager().getPlayingSounds().isEmpty() ? "" : " sounding");
    }

    private static int ticks(Launcher game) {
        return speaker(game).getSynchronizedPlaybackTicks();
    }

    private static StageBoxSpeakerSoundInstance sound(Launcher game) {
        var sounds = game.minecraft.getSoundManager().getPlayingSounds();
        assertEquals(1, sounds.size());
        return (StageBoxSpeakerSoundInstance) sounds.get(0);
    }

    private static int translucentVertices(Launcher game) {
        return game.renderFrame().getVertexCountsByName().getOrDefault("entity_translucent", 0);
    }

    private static List<String> songRange(Launcher game) { // the first and last song rows shown
        List<String> rows = songRows(game);
        return rows.isEmpty() ? List.of() : List.of(rows.get(0), rows.get(rows.size() - 1));
    }

    private static List<String> songRows(Launcher game) {
        return game.screen().hostWidgets().stream().map(widget -> widget.visible ? widget.getMessage().getString() : "")
                .filter(label -> label.matches("(> |  )s\\d")).map(label -> label.substring(2)).toList();
    }
}
