/*
 * Runs a scripted session in the host launcher. It places a speaker, a red wire and a laser light
 * in one north–south row, then uses the speaker. If the music library scan finds songs, it clicks
 * the first song's display name and then Play. After 100 more ticks it reads the speaker and light
 * block entities from the server level. It prints the screen lines, the playback progress, the
 * speaker block's ACTIVE value, the decoded PCM byte count and the light's status, then closes the
 * host and exits.
 */
package stagebox.example;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Starts StageBox in the stand-in host, builds a small stage, plays the first song and prints what came back. */
public final class StageBoxExample {
    public static void main(String[] args) {
        // With no argument the run directory is the relative path run.
        Launcher game = Launcher.start(Path.of(args.length > 0 ? args[0] : "run"));
        BlockPos speakerPos = new BlockPos(0, 64, 2);
        // south adds to z, so the speaker is at z 2, the wire at z 3 and the light at z 4, all
        // touching in one line.
        BlockPos lightPos = speakerPos.south(2);
        game.place("stagebox_speaker", speakerPos, Direction.NORTH);
        game.place("red_speaker_wire", speakerPos.south(), Direction.NORTH);
        game.place("stage_laser_light", lightPos, Direction.NORTH);
        game.tick(2);
        game.use(speakerPos);
        game.tick(2);

        List<StageBoxMusicLibrary.MusicSong> songs = StageBoxMusicLibrary.scanLibrary().allSongs();
        if (songs.isEmpty()) {
            System.out.println("The music folder is empty: put .ogg files in playlist folders inside "
                    + StageBoxMusicLibrary.getMusicRoot().toAbsolutePath());
        } else {
            StageBoxMusicLibrary.MusicSong song = songs.get(0);
            System.out.println("Playing " + song.relativePath());
            game.click(song.displayName());
            game.click("Play");
        }
        game.tick(100);

        StageBoxSpeakerBlockEntity speaker = (StageBoxSpeakerBlockEntity) game.serverLevel.getBlockEntity(speakerPos);
        StageLightBlockEntity light = (StageLightBlockEntity) game.serverLevel.getBlockEntity(lightPos);
        System.out.println("Screen:");
        game.screenText().forEach(line -> System.out.println("  " + line));
        System.out.println("Playback: " + speaker.getPlaybackState() + " " + speaker.getPlayingSongPath()
                + " at tick " + speaker.getSynchronizedPlaybackTicks() + " of " + speaker.getPlayingDurationTicks()
                + ", speaker block active " + game.serverLevel.getBlockState(speakerPos).getValue(StageBoxSpeakerBlock.ACTIVE));
        System.out.println("PCM bytes decoded: " + game.minecraft.getSoundManager().getTotalBytesRead());
        System.out.println("Laser light: active " + light.isActive() + ", synced with the speaker " + light.isSyncWithSpeaker()
                + ", brightness " + light.getBrightnessPercent() + "%");
        game.close();
        // exit runs only after close returns, and it ends the process at once.
        System.exit(0);
    }
}
