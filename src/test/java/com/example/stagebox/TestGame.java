package com.example.stagebox;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import net.minecraft.client.main.Launcher;

/** Starts the mod in the stand-in host with a game dir under target/ and a music folder holding the given songs. */
public final class TestGame {
    public static final Path GAME_DIR = Path.of("target", "test-game").toAbsolutePath();
    public static final Path MUSIC = GAME_DIR.resolve("config/stagebox/music");

    private TestGame() {}

    /** A new world; songs are "playlist/name.ogg" paths, each a copy of the test song. */
    public static Launcher start(String... songs) {
        try {
            if (Files.exists(MUSIC)) {
                try (Stream<Path> files = Files.walk(MUSIC)) {
                    // Sorting in reverse order deletes files before their folders. The music
                    // folder itself is kept, and songs left by earlier tests are removed.
                    files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(MUSIC)).forEach(TestGame::delete);
                }
            }
            for (String song : songs) {
                // Naming the same song twice fails, because Files.copy without options refuses an
                // existing file.
                Path file = MUSIC.resolve(song);
                Files.createDirectories(file.getParent());
                try (InputStream in = TestGame.class.getResourceAsStream("/test_song.ogg")) {
                    Files.copy(in, file);
                }
            }
        } catch (IOException exception) {
            // IOException is checked, so it is wrapped in an unchecked exception to keep start()
            // free of throws clauses.
            throw new UncheckedIOException(exception);
        }
        // Every call starts a new world in the same game directory.
        return Launcher.start(GAME_DIR);
    }

    private static void delete(Path path) {
        try {
            Files.delete(path);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
