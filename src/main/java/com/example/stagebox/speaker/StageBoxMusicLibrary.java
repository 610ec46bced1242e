/*
 * Treats each subfolder of the config music folder as a playlist of .ogg songs and reduces song
 * path strings to a canonical relative form. scanLibrary lists the subfolders, scanPlaylist builds
 * MusicSong entries whose relativePath passes through normalizeSongPath, and the result is frozen
 * into an immutable MusicLibrarySnapshot for lookups. The other helpers normalise first, then
 * derive a playlist name, display name or file under the music root, returning an empty string or
 * null when normalisation fails.
 */
package com.example.stagebox.speaker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

public final class StageBoxMusicLibrary {
    public static final String MUSIC_FOLDER_HINT = "config/stagebox/music/";

    private static final String OGG_EXTENSION = ".ogg";
    private static final Path MUSIC_ROOT = FMLPaths.CONFIGDIR.get()
            .resolve("stagebox")
            .resolve("music");

    private StageBoxMusicLibrary() {}

    /**
     * createDirectories succeeds when the folder already exists, so calling this before each scan
     * is harmless; an IOException is rethrown as an unchecked IllegalStateException.
     */
    public static void ensureMusicDirectory() {
        try {
            Files.createDirectories(MUSIC_ROOT);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not create StageBox music directory at " + MUSIC_ROOT, exception);
        }
    }

    public static Path getMusicRoot() {
        ensureMusicDirectory();
        return MUSIC_ROOT;
    }

    public static MusicLibrarySnapshot scanLibrary() {
        ensureMusicDirectory();
        List<MusicPlaylist> playlists = new ArrayList<>();

        // Only the top level is listed, and scanPlaylist also lists just one level, so songs
        // placed directly in the music root or in folders nested inside a playlist are not picked
        // up.
        try (Stream<Path> stream = Files.list(MUSIC_ROOT)) {
            List<Path> playlistDirectories = stream
                    .filter(Files::isDirectory)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList();

            for (Path playlistDirectory : playlistDirectories) {
                List<MusicSong> songs = scanPlaylist(playlistDirectory);
                // Folders with no usable .ogg files are dropped, so every playlist in a snapshot
                // has at least one song.
                if (songs.isEmpty()) {
                    continue;
                }
                playlists.add(new MusicPlaylist(playlistDirectory.getFileName().toString(), songs));
            }
        } catch (IOException ignored) {
            return MusicLibrarySnapshot.empty();
        }

        return new MusicLibrarySnapshot(playlists);
    }

    /**
     * Returns a canonical relative path, or an empty string as the single failure value.
     * Backslashes become slashes, and the path must not be absolute, must keep at least two
     * segments after normalisation, contain no '.' or '..', and end in .ogg ignoring case; '
     * Rock\Song.OGG ' becomes 'Rock/Song.OGG', while 'Song.ogg' or 'a/../b.ogg' return empty.
     */
    public static String normalizeSongPath(String rawSongPath) {
        if (rawSongPath == null) {
            return "";
        }

        String candidate = rawSongPath.replace('\\', '/').trim();
        if (candidate.isEmpty()) {
            return "";
        }

        Path normalizedPath;
        try {
            normalizedPath = Path.of(candidate).normalize();
        } catch (InvalidPathException ignored) {
            return "";
        }

        if (normalizedPath.isAbsolute() || normalizedPath.getNameCount() < 2) {
            return "";
        }

        List<String> segments = new ArrayList<>();
        for (Path segment : normalizedPath) {
            String name = segment.toString().trim();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                return "";
            }
            segments.add(name);
        }

        String normalized = String.join("/", segments);
        if (!normalized.toLowerCase(Locale.ROOT).endsWith(OGG_EXTENSION)) {
            return "";
        }

        return normalized;
    }

    public static String extractPlaylistName(String songPath) {
        String normalized = normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return "";
        }

        int slashIndex = normalized.indexOf('/');
        // Returns only the first segment, so for 'Rock/Live/a.ogg' the playlist is 'Rock'.
        return slashIndex >= 0 ? normalized.substring(0, slashIndex) : "";
    }

    public static String getSongDisplayName(String songPath) {
        String normalized = normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return "";
        }

        Path path = Path.of(normalized);
        // Only the last segment is kept and its final .ogg is removed ignoring case, so
        // 'Rock/Intro.OGG' displays as 'Intro'.
        return stripExtension(path.getFileName().toString());
    }

    @Nullable
    public static Path resolveSongFile(String songPath) {
        String normalized = normalizeSongPath(songPath);
        if (normalized.isEmpty()) {
            return null;
        }

        // Resolves segment by segment onto the root, and the startsWith check returns null for
        // anything that would land outside MUSIC_ROOT; the file need not exist.
        Path resolved = MUSIC_ROOT;
        for (String segment : normalized.split("/")) {
            resolved = resolved.resolve(segment);
        }
        resolved = resolved.normalize();
        return resolved.startsWith(MUSIC_ROOT) ? resolved : null;
    }

    private static List<MusicSong> scanPlaylist(Path playlistDirectory) {
        String playlistName = playlistDirectory.getFileName().toString();
        try (Stream<Path> stream = Files.list(playlistDirectory)) {
            return stream
                    .filter(Files::isRegularFile)
                    .filter(StageBoxMusicLibrary::isOggFile)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .map(songPath -> {
                        // Paths are re-expressed relative to the root and normalised, so a song's
                        // relativePath matches normalizeSongPath of the same path, which findSong
                        // relies on; entries that fail normalisation are filtered out below.
                        String relativePath = normalizeSongPath(MUSIC_ROOT.relativize(songPath).toString());
                        return new MusicSong(
                                playlistName,
                                relativePath,
                                stripExtension(songPath.getFileName().toString())
                        );
                    })
                    .filter(song -> !song.relativePath().isEmpty())
                    .collect(Collectors.toList());
        } catch (IOException ignored) {
            return List.of();
        }
    }

    private static boolean isOggFile(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(OGG_EXTENSION);
    }

    private static String stripExtension(String fileName) {
        // Searching the lower-cased name finds the final '.ogg' even in mixed case; names without
        // it come back unchanged.
        int extensionIndex = fileName.toLowerCase(Locale.ROOT).lastIndexOf(OGG_EXTENSION);
        return extensionIndex >= 0 ? fileName.substring(0, extensionIndex) : fileName;
    }

    /**
     * Immutable result of one scan: the list is copied, so later changes to the caller's list
     * cannot affect it. Lookups are linear and ignore case.
     */
    public record MusicLibrarySnapshot(List<MusicPlaylist> playlists) {
        public MusicLibrarySnapshot {
            playlists = List.copyOf(playlists);
        }

        public static MusicLibrarySnapshot empty() {
            return new MusicLibrarySnapshot(List.of());
        }

        public boolean hasSongs() {
            return playlists.stream().anyMatch(playlist -> !playlist.songs().isEmpty());
        }

        public List<MusicSong> allSongs() {
            return playlists.stream()
                    .flatMap(playlist -> playlist.songs().stream())
                    .toList();
        }

        @Nullable
        public MusicPlaylist findPlaylist(String playlistName) {
            if (playlistName == null || playlistName.isBlank()) {
                return null;
            }

            for (MusicPlaylist playlist : playlists) {
                if (playlist.name().equalsIgnoreCase(playlistName)) {
                    return playlist;
                }
            }
            return null;
        }

        @Nullable
        public MusicSong findSong(String relativePath) {
            String normalized = normalizeSongPath(relativePath);
            if (normalized.isEmpty()) {
                return null;
            }

            // Returns the first song whose path matches ignoring case, so of two paths differing
            // only in case the one in the earlier playlist wins.
            for (MusicSong song : allSongs()) {
                if (song.relativePath().equalsIgnoreCase(normalized)) {
                    return song;
                }
            }
            return null;
        }

        public List<MusicSong> songsForPlaylist(String playlistName) {
            MusicPlaylist playlist = findPlaylist(playlistName);
            return playlist == null ? List.of() : playlist.songs();
        }
    }

    public record MusicPlaylist(String name, List<MusicSong> songs) {
        public MusicPlaylist {
            songs = List.copyOf(songs);
        }
    }

    public record MusicSong(String playlistName, String relativePath, String displayName) {
    }
}
