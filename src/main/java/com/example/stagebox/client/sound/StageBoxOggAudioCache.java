/*
 * Computes and memoizes song lengths in game ticks by decoding each .ogg file in full and
 * converting the decoded PCM byte count with the bytes-per-second rate from
 * StageBoxOggAudioStream. formatTicks turns such a count into minutes and seconds. Results are
 * keyed by the normalized song path, and a missing or unreadable file is recorded as 0 like any
 * other result.
 */
package com.example.stagebox.client.sound;

import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.JOrbisAudioStream;

import org.slf4j.Logger;

public final class StageBoxOggAudioCache {
	private static final Logger LOGGER = LogUtils.getLogger();
	private static final int READ_CHUNK_BYTES = 65536;

	private static final Map<String, Integer> DURATION_CACHE = new HashMap<>();

	private StageBoxOggAudioCache() {
	}

	public static int getDurationTicks(String songPath) {
		String normalizedPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
		if (normalizedPath.isEmpty()) {
			return 0;
		}

		// Zero results are stored too, so each normalized path is decoded at most once per map
		// lifetime.
		return DURATION_CACHE.computeIfAbsent(normalizedPath, StageBoxOggAudioCache::readDurationTicks);
	}

	public static String formatTicks(int ticks) {
		// 20 ticks per second; e.g. 2450 ticks is 122 seconds, shown as "2:02".
		int totalSeconds = Math.max(0, ticks) / 20;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return Integer.toString(minutes) + ":" + (seconds < 10 ? "0" : "") + seconds;
	}

	private static int readDurationTicks(String songPath) {
		Path songFile = StageBoxMusicLibrary.resolveSongFile(songPath);
		if (songFile == null || !Files.isRegularFile(songFile)) {
			return 0;
		}

		// Decodes the whole file to count PCM bytes, since the stream exposes no length.
		try (InputStream inputStream = Files.newInputStream(songFile); JOrbisAudioStream oggAudioStream = new JOrbisAudioStream(inputStream)) {
			AudioFormat format = oggAudioStream.getFormat();
			long decodedBytes = 0L;

			while (true) {
				ByteBuffer buffer = oggAudioStream.read(READ_CHUNK_BYTES);
				int bytesRead = buffer.remaining();
				if (bytesRead <= 0) {
					break;
				}
				decodedBytes += bytesRead;
			}

			long bytesPerSecond = StageBoxOggAudioStream.bytesPerSecond(format);
			// Rounds to whole ticks and reports at least 1 once the file opens; e.g. 1,764,000
			// bytes at 176,400 bytes per second is 10 s, so 200 ticks.
			return (int)Math.max(1L, Math.round(decodedBytes * 20.0D / bytesPerSecond));
		} catch (IOException exception) {
			LOGGER.warn("Could not read .ogg duration for {}", songFile, exception);
			return 0;
		}
	}
}
