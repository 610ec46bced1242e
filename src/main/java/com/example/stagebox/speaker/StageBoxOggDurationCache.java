/*
 * Works out how long an Ogg Vorbis song lasts in game ticks, at 20 per second, and memoizes the
 * answer per normalized song path. getDurationTicks resolves the path and checks a shared map, and
 * it opens the file only when no entry exists or the file's size or modification time differs from
 * the stored entry. The sample rate comes from the Vorbis identification header near the start of
 * the file, and the sample count from the granule position of the last complete Ogg page near the
 * end. Any failure is logged and reported as 0 ticks.
 */
package com.example.stagebox.speaker;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class StageBoxOggDurationCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only the first 64 KiB are searched for the identification header and only the last 128 KiB
     * for the final page; smaller files are read whole.
     */
    private static final int HEADER_SCAN_BYTES = 64 * 1024;
    private static final int FOOTER_SCAN_BYTES = 128 * 1024;
    /**
     * Packet type byte 1 followed by the codec name, which opens the Vorbis identification header.
     */
    private static final byte[] VORBIS_IDENTIFICATION = {
            0x01, 'v', 'o', 'r', 'b', 'i', 's'
    };
    /**
     * Shared by all callers and guarded by synchronizing on the map itself; an entry is
     * overwritten when its file changes.
     */
    private static final Map<String, CachedDuration> CACHE = new HashMap<>();

    private StageBoxOggDurationCache() {}

    /**
     * Returns 0 for an empty path, a missing or non-regular file, an unreadable duration, or any
     * IO or runtime error, so callers cannot tell these cases apart.
     */
    public static int getDurationTicks(String songPath) {
        Path songFile = null;
        try {
            String normalizedPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
            songFile = StageBoxMusicLibrary.resolveSongFile(normalizedPath);
            if (normalizedPath.isEmpty() || songFile == null || !Files.isRegularFile(songFile)) {
                return 0;
            }

            BasicFileAttributes attributes = Files.readAttributes(songFile, BasicFileAttributes.class);
            // The lock is released before parsing, so two threads asking about the same changed
            // file may both read it; the later put wins.
            synchronized (CACHE) {
                CachedDuration cached = CACHE.get(normalizedPath);
                // A stored value counts only if both the size and the millisecond modification
                // time still match, so replacing a song file invalidates its entry.
                if (cached != null
                        && cached.fileSize() == attributes.size()
                        && cached.modifiedMillis() == attributes.lastModifiedTime().toMillis()) {
                    return cached.durationTicks();
                }
            }

            int durationTicks = readDurationTicks(songFile, attributes.size());
            synchronized (CACHE) {
                CACHE.put(normalizedPath, new CachedDuration(
                        attributes.size(),
                        attributes.lastModifiedTime().toMillis(),
                        durationTicks
                ));
            }
            return durationTicks;
        } catch (IOException | RuntimeException exception) {
            LOGGER.warn("Could not read StageBox .ogg duration for {}", songFile == null ? songPath : songFile, exception);
            return 0;
        }
    }

    private static int readDurationTicks(Path songFile, long fileSize) throws IOException {
        if (fileSize <= 0) {
            return 0;
        }

        try (FileChannel channel = FileChannel.open(songFile, StandardOpenOption.READ)) {
            int sampleRate = readVorbisSampleRate(channel, fileSize);
            long finalGranule = readFinalGranulePosition(channel, fileSize);
            if (sampleRate <= 0 || finalGranule <= 0) {
                return 0;
            }

            // Vorbis granule positions count samples per channel, so ticks are granule × 20 /
            // rate: 441000 samples at 44100 Hz gives 200 ticks. A result that rounds to 0 becomes
            // 1.
            long durationTicks = Math.max(1L, Math.round((finalGranule * 20.0D) / sampleRate));
            // Very long files are clamped to Integer.MAX_VALUE instead of overflowing the cast.
            return durationTicks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) durationTicks;
        }
    }

    private static int readVorbisSampleRate(FileChannel channel, long fileSize) throws IOException {
        byte[] header = readWindow(channel, 0L, (int) Math.min(fileSize, HEADER_SCAN_BYTES));
        // The bound keeps the 4-byte read at index+12 inside the array. The rate follows the 7
        // signature bytes, a 4-byte version and a 1-byte channel count. The first match with a
        // positive rate wins.
        for (int index = 0; index <= header.length - 16; index++) {
            if (!matches(header, index, VORBIS_IDENTIFICATION)) {
                continue;
            }

            int sampleRate = readLittleEndianInt(header, index + 12);
            if (sampleRate > 0) {
                return sampleRate;
            }
        }
        return 0;
    }

    private static long readFinalGranulePosition(FileChannel channel, long fileSize) throws IOException {
        // For a 50000-byte file the window is the whole file from offset 0; for a 1 MiB file it is
        // the last 131072 bytes.
        int windowSize = (int) Math.min(fileSize, FOOTER_SCAN_BYTES);
        long windowStart = fileSize - windowSize;
        byte[] footer = readWindow(channel, windowStart, windowSize);

        // Scanning backwards from the last offset that can hold a 27-byte page header finds the
        // latest page first; the version byte at index+4 must be 0.
        for (int index = footer.length - 27; index >= 0; index--) {
            if (!isOggCapturePattern(footer, index) || footer[index + 4] != 0) {
                continue;
            }

            // Byte 26 is the lacing value count, and those values sum to the body length. A page
            // whose segment table or body runs past the window counts as truncated and is skipped.
            int segmentCount = footer[index + 26] & 0xFF;
            if (index + 27 + segmentCount > footer.length) {
                continue;
            }

            int bodySize = 0;
            for (int segment = 0; segment < segmentCount; segment++) {
                bodySize += footer[index + 27 + segment] & 0xFF;
            }
            if (index + 27 + segmentCount + bodySize <= footer.length) {
                long granulePosition = readLittleEndianLong(footer, index + 6);
                // A granule of -1 marks a page on which no packet ends, so the scan moves on to an
                // earlier page.
                if (granulePosition >= 0) {
                    return granulePosition;
                }
            }
        }

        return -1L;
    }

    private static byte[] readWindow(FileChannel channel, long position, int length) throws IOException {
        // On an early end of stream, the rest of the buffer stays zero-filled; the whole backing
        // array is returned either way.
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(0, length));
        channel.position(position);
        while (buffer.hasRemaining()) {
            int bytesRead = channel.read(buffer);
            if (bytesRead <= 0) {
                break;
            }
        }
        return buffer.array();
    }

    private static boolean matches(byte[] data, int offset, byte[] expected) {
        if (offset < 0 || offset + expected.length > data.length) {
            return false;
        }
        for (int index = 0; index < expected.length; index++) {
            if (data[offset + index] != expected[index]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOggCapturePattern(byte[] data, int offset) {
        return offset >= 0
                && offset + 4 <= data.length
                && data[offset] == 'O'
                && data[offset + 1] == 'g'
                && data[offset + 2] == 'g'
                && data[offset + 3] == 'S';
    }

    private static int readLittleEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xFF)
                | ((data[offset + 1] & 0xFF) << 8)
                | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 24);
    }

    private static long readLittleEndianLong(byte[] data, int offset) {
        long value = 0L;
        // Builds the value from byte offset+7 down to offset, giving a little-endian read; a set
        // top bit yields a negative long.
        for (int index = 7; index >= 0; index--) {
            value = (value << 8) | (data[offset + index] & 0xFFL);
        }
        return value;
    }

    /**
     * Size and modification time stored beside the duration so that stale entries can be detected.
     */
    private record CachedDuration(long fileSize, long modifiedMillis, int durationTicks) {
    }
}
