/*
 * Tests the client check that lets a parrot dance: a speaker must really be playing nearby, not
 * paused, stopped, auto-paused or unloaded. A last test loads every client mixin listed in the
 * mixin config.
 */
package com.example.stagebox;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.client.sound.StageBoxParrotDanceManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import net.minecraft.client.main.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.animal.Parrot;
import org.junit.jupiter.api.Test;

class ParrotDanceTest {
    static final BlockPos SPEAKER = new BlockPos(0, 64, 2);

    /** A speaker playing a song, a parrot 12 blocks away in the client level. */
    static Launcher playing(Parrot[] parrot) {
        Launcher game = TestGame.start("party/song.ogg");
        game.place("stagebox_speaker", SPEAKER, Direction.NORTH);
        parrot[0] = new Parrot(game.clientLevel);
        game.clientLevel.addEntity(parrot[0]);
        // The parrot is added only to the client level, where the dance check runs.
        parrot[0].moveTo(8, 64, 11, 0.0F, 0.0F);
        game.use(SPEAKER);
        game.tick(2);
        game.click("song");
        game.click("Play");
        game.tick(3);
        return game;
    }

    static boolean dances(Parrot parrot) {
        return StageBoxParrotDanceManager.isStageBoxMusicNearby(parrot);
    }

    @Test
    void aParrotDancesNearAPlayingSpeaker() {
        Parrot[] parrot = new Parrot[1];
        Launcher game = playing(parrot);
        assertTrue(dances(parrot[0]));
        parrot[0].moveTo(0.5, 64, 33, 0.0F, 0.0F); // 30.5 blocks from the speaker's centre
        // Moved 30.5 blocks away, the parrot falls out of range even though the music is still
        // playing.
        assertFalse(dances(parrot[0]));
        parrot[0].moveTo(8, 64, 11, 0.0F, 0.0F);
        game.click("Stop");
        game.tick(3);
        assertFalse(dances(parrot[0]));
    }

    @Test
    void onlyMusicThatReallyPlaysCounts() {
        Parrot[] parrot = new Parrot[1];
        Launcher game = playing(parrot);
        game.click("Pause");
        game.tick(3);
        assertFalse(dances(parrot[0]));
        game.click("Resume");
        game.tick(3);
        assertTrue(dances(parrot[0]));
        // With no player nearby, the speaker's auto-pause counts as not playing, and the music
        // counts again once the player returns.
        game.move(300, 64, 0); // no listener near: the speaker auto-pauses
        game.tick(3);
        assertTrue(game.serverLevel.getBlockEntity(SPEAKER) instanceof StageBoxSpeakerBlockEntity speaker && speaker.isAutoPaused());
        assertFalse(dances(parrot[0]));
        game.move(0.5, 64, 0.5);
        game.tick(3);
        assertTrue(dances(parrot[0]));
        game.close(); // the client level unloads: the cache is cleared
        // Closing the game unloads the client level, after which the check reports no music.
        assertFalse(dances(parrot[0]));
    }

    @Test
    void theClientMixinsAreDeclared() throws Exception {
        JsonObject config = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/stagebox.mixins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = config.get("package").getAsString();
        for (JsonElement name : config.getAsJsonArray("client")) {
            // Class.forName throws for any listed name with no matching class, which fails the
            // test.
            Class.forName(pkg + "." + name.getAsString()); // throws when a declared mixin is missing
        }
        assertTrue(config.getAsJsonArray("client").toString().contains("client.ParrotMixin"));
    }
}
