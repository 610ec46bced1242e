/*
 * Wraps the game's Ogg decoder as an AudioStream that can begin partway through a song by decoding
 * and discarding PCM up to a start tick while the stream is constructed. After a decode error, the
 * first failure goes to a handler, the decoder is closed, and every later read returns an empty
 * buffer. The static byte-rate helpers are shared with the duration cache, so seeking and length
 * use the same conversion. empty() gives a stream with a fixed format and no data.
 */
package com.example.stagebox.client.sound;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;

public final class StageBoxOggAudioStream implements AudioStream {
	private static final int SKIP_CHUNK_BYTES = 65536;
	/**
	 * 16-bit signed little-endian stereo at 44.1 kHz, reported only by EmptyAudioStream.
	 */
	private static final AudioFormat EMPTY_FORMAT = new AudioFormat(44100.0F, 16, 2, true, false);

	private final JOrbisAudioStream delegate;
	private final Consumer<Throwable> failureHandler;
	/**
	 * Set once by handleFailure; from then on read returns empty buffers without touching the
	 * decoder.
	 */
	private boolean failed;

	public StageBoxOggAudioStream(InputStream inputStream, int startTicks) throws IOException {
		this(inputStream, startTicks, exception -> {
		});
	}

	public StageBoxOggAudioStream(InputStream inputStream, int startTicks, Consumer<Throwable> failureHandler) throws IOException {
		this(inputStream, () -> startTicks, failureHandler);
	}

	public StageBoxOggAudioStream(InputStream inputStream, IntSupplier startTicksSupplier, Consumer<Throwable> failureHandler) throws IOException {
		this.delegate = new JOrbisAudioStream(inputStream);
		this.failureHandler = failureHandler;
		// Skipping runs inside the constructor, so it may decode much of the file on the
		// constructing thread before the first read.
		skipToTick(startTicksSupplier);
	}

	public static AudioStream empty() {
		return new EmptyAudioStream();
	}

	@Override
	public AudioFormat getFormat() {
		return this.delegate.getFormat();
	}

	@Override
	public ByteBuffer read(int size) throws IOException {
		if (this.failed) {
			return ByteBuffer.allocate(0);
		}

		try {
			return this.delegate.read(size);
		} catch (IOException | RuntimeException exception) {
			handleFailure(exception);
			return ByteBuffer.allocate(0);
		}
	}

	@Override
	public void close() throws IOException {
		this.delegate.close();
	}

	private void skipToTick(IntSupplier startTicksSupplier) throws IOException {
		long skippedBytes = 0L;
		while (true) {
			// The target is re-read each pass so skipping keeps up with playback that advances meanwhile.
			long targetBytes = ticksToBytes(this.delegate.getFormat(), Math.max(0, startTicksSupplier.getAsInt()));
			long bytesToSkip = targetBytes - skippedBytes;
			if (bytesToSkip <= 0L) {
				break;
			}

			// Asks for at most 64 KiB per pass and never past the current target.
			int requestSize = (int)Math.min(SKIP_CHUNK_BYTES, bytesToSkip);
			ByteBuffer skippedBuffer = this.delegate.read(requestSize);
			int bytesRead = skippedBuffer.remaining();
			// An empty read means the file ended before the target, so playback starts at the end
			// of the data.
			if (bytesRead <= 0) {
				break;
			}
			skippedBytes += bytesRead;
		}
	}

	static long ticksToBytes(AudioFormat format, int ticks) {
		long bytesPerSecond = bytesPerSecond(format);
		// e.g. 30 ticks at 176,400 bytes per second is 1.5 s, so 264,600 bytes; negative ticks
		// give 0.
		return Math.max(0L, Math.round(bytesPerSecond * (ticks / 20.0D)));
	}

	static long bytesPerSecond(AudioFormat format) {
		// Falls back to 2 bytes per channel when the format reports no frame size, and to the
		// sample rate when it has no frame rate; the result is at least 1, so callers can divide
		// by it.
		int frameSize = format.getFrameSize() > 0 ? format.getFrameSize() : Math.max(1, format.getChannels()) * 2;
		float frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
		return Math.max(1L, Math.round(frameRate * frameSize));
	}

	private void handleFailure(Throwable exception) {
		// Only the first failure reaches the handler, but the decoder is closed on every call.
		if (!this.failed) {
			this.failed = true;
			this.failureHandler.accept(exception);
		}

		try {
			this.delegate.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Has no data and holds no resources, so close has nothing to do.
	 */
	private static final class EmptyAudioStream implements AudioStream {
		@Override
		public AudioFormat getFormat() {
			return StageBoxOggAudioStream.EMPTY_FORMAT;
		}

		@Override
		public ByteBuffer read(int size) {
			return ByteBuffer.allocate(0);
		}

		@Override
		public void close() {
		}
	}
}
