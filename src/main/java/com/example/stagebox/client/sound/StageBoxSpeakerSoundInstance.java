/*
 * Plays one song for a networked group of speaker blocks as a tickable client sound that streams
 * the .ogg file from disk through StageBoxOggAudioStream instead of a packaged sound asset. The
 * playback position comes from game time and is not counted locally: it is either measured from a
 * shared start game time, or a start offset plus the ticks elapsed since a reference time. The
 * stream skips to that position when it opens. Each tick moves the emitter to the speaker nearest
 * the player and sets the volume from the summed distance falloff of the contributing speakers.
 * The owner pushes network changes through updateNetworkState and reads the end or failure status
 * after the sound stops.
 */
package com.example.stagebox.client.sound;

import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public class StageBoxSpeakerSoundInstance extends AbstractTickableSoundInstance {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Within 6 blocks a speaker contributes full volume, falling linearly to zero at 128 blocks.
	 */
	private static final float FULL_VOLUME_RANGE_BLOCKS = 6.0F;
	private static final float MAX_HEARING_RANGE_BLOCKS = 128.0F;
	/**
	 * Summed contributions above 2 are halved and the total is capped at 3; see
	 * limitNetworkVolume.
	 */
	private static final float SOFT_VOLUME_KNEE = 2.0F;
	private static final float MAX_NETWORK_VOLUME = 3.0F;
	private static final ResourceLocation EXTERNAL_SOUND_ID = ResourceLocation.fromNamespaceAndPath("stagebox", "external_stream");
	private static final SoundEvent EXTERNAL_SOUND_EVENT = SoundEvent.createVariableRangeEvent(EXTERNAL_SOUND_ID);
	/**
	 * Declared as a streamed, non-preloaded file, so the audio comes from getStream and no buffer
	 * is loaded.
	 */
	private static final Sound EXTERNAL_STREAM_SOUND = new Sound(EXTERNAL_SOUND_ID, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, true, false, 128);
	/**
	 * resolve returns this fixed one-entry set without consulting the SoundManager's definitions.
	 */
	private static final WeighedSoundEvents EXTERNAL_SOUND_SET = createExternalSoundSet();

	private long audioNetworkId;
	private final BlockPos reportBlockPos;
	private final String songPath;
	private final int playbackRevision;
	/**
	 * When hasPlayStartGameTime is true, the position is current game time minus
	 * playStartGameTime; otherwise it is fallbackStartTicks plus the ticks since
	 * fallbackLevelGameTime.
	 */
	private long playStartGameTime;
	private boolean hasPlayStartGameTime;
	private long fallbackLevelGameTime;
	/**
	 * Wall-clock anchor, used only to estimate elapsed ticks while no level is loaded.
	 */
	private final long createdNanoTime;
	private int fallbackStartTicks;
	private int durationTicks;
	private int localPlaybackTicks;
	private float volumeScale;
	private List<BlockPos> speakerPositions;
	private List<BlockPos> contributorPositions;
	private boolean endedNaturally;
	/**
	 * Volatile because writes can come off the client thread: getStream's task runs on the
	 * background executor, and the stream's failure handler runs wherever the stream is read.
	 */
	private volatile boolean failed;
	private volatile String failureReason = "";

	public StageBoxSpeakerSoundInstance(long audioNetworkId, BlockPos reportBlockPos, String songPath, int startTicks, int durationTicks, int playbackRevision, long playStartGameTime, boolean hasPlayStartGameTime, long createdLevelGameTime, List<BlockPos> speakerPositions, List<BlockPos> contributorPositions, float volumeScale) {
		super(EXTERNAL_SOUND_EVENT, SoundSource.RECORDS, RandomSource.create());
		this.audioNetworkId = audioNetworkId;
		this.reportBlockPos = reportBlockPos.immutable();
		this.songPath = songPath;
		this.playbackRevision = playbackRevision;
		this.durationTicks = Math.max(0, durationTicks);
		// durationTicks is assigned first because clampPlaybackTicks reads it.
		this.fallbackStartTicks = clampPlaybackTicks(startTicks);
		this.playStartGameTime = playStartGameTime;
		this.hasPlayStartGameTime = hasPlayStartGameTime;
		this.fallbackLevelGameTime = createdLevelGameTime;
		this.createdNanoTime = System.nanoTime();
		this.localPlaybackTicks = this.fallbackStartTicks;
		this.speakerPositions = immutablePositions(speakerPositions);
		this.contributorPositions = immutablePositions(contributorPositions);
		this.volumeScale = Math.max(0.0F, volumeScale);
		this.looping = false;
		this.delay = 0;
		// Starts silent; updatePositionAndVolume sets the real volume and position at the end of
		// construction.
		this.volume = 0.0F;
		this.pitch = 1.0F;
		// Engine attenuation is off because calculateNetworkVolume applies its own distance
		// falloff.
		this.attenuation = SoundInstance.Attenuation.NONE;
		updatePositionAndVolume();
	}

	private static WeighedSoundEvents createExternalSoundSet() {
		WeighedSoundEvents soundSet = new WeighedSoundEvents(EXTERNAL_SOUND_ID, null);
		soundSet.addSound(EXTERNAL_STREAM_SOUND);
		return soundSet;
	}

	public void stopPlayback() {
		stop();
	}

	public String getSongPath() {
		return this.songPath;
	}

	public int getPlaybackRevision() {
		return this.playbackRevision;
	}

	public boolean hasEndedNaturally() {
		return this.endedNaturally;
	}

	public boolean hasFailed() {
		return this.failed;
	}

	public String getFailureReason() {
		return this.failureReason;
	}

	/**
	 * Both revision and path must match, so replaying the same song under a new revision counts as
	 * a different session.
	 */
	public boolean matchesPlaybackSession(String songPath, int playbackRevision) {
		return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
	}

	public boolean containsSpeaker(BlockPos blockPos) {
		return this.speakerPositions.contains(blockPos);
	}

	public boolean hasAnySpeaker(List<BlockPos> positions) {
		// Hashes the current speakers once, so each lookup is constant time.
		Set<BlockPos> currentSpeakers = new HashSet<>(this.speakerPositions);
		for (BlockPos position : positions) {
			if (currentSpeakers.contains(position)) {
				return true;
			}
		}

		return false;
	}

	public void updateNetworkState(long audioNetworkId, List<BlockPos> speakerPositions, List<BlockPos> contributorPositions, float volumeScale, int targetPlaybackTicks, int durationTicks, long playStartGameTime, boolean hasPlayStartGameTime) {
		this.audioNetworkId = audioNetworkId;
		this.speakerPositions = immutablePositions(speakerPositions);
		this.contributorPositions = immutablePositions(contributorPositions);
		this.volumeScale = Math.max(0.0F, volumeScale);
		this.durationTicks = Math.max(0, durationTicks);
		// Clamped against the duration assigned just above, not the old one.
		this.fallbackStartTicks = clampPlaybackTicks(targetPlaybackTicks);
		// The new target is anchored to the current game time, so the fallback clock restarts from
		// this call.
		this.fallbackLevelGameTime = getCurrentGameTime();
		this.playStartGameTime = playStartGameTime;
		this.hasPlayStartGameTime = hasPlayStartGameTime;
		this.localPlaybackTicks = this.fallbackStartTicks;
		updatePositionAndVolume();
	}

	/**
	 * Uses the same first-reason-wins rule as internal failures and stops the sound.
	 */
	public void failPlayback(String reason, Throwable exception) {
		markFailed(reason, exception);
	}

	@Override
	public WeighedSoundEvents resolve(SoundManager soundManager) {
		this.sound = EXTERNAL_STREAM_SOUND;
		return EXTERNAL_SOUND_SET;
	}

	@Override
	public boolean canStartSilent() {
		// Lets the instance start even at volume 0, e.g. when no contributor is within hearing
		// range.
		return true;
	}

	@Override
	public CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
		// Opening and skipping run on the background executor. The start tick is supplied lazily,
		// so the skip targets the position at decode time rather than at request time.
		return CompletableFuture.supplyAsync(() -> {
			Path songFile = StageBoxMusicLibrary.resolveSongFile(this.songPath);
			if (songFile != null && Files.isRegularFile(songFile)) {
				InputStream inputStream = null;
				try {
					inputStream = Files.newInputStream(songFile);
					// On success the input passes to the decoder; later decode errors mark this
					// instance failed and stop it.
					return new StageBoxOggAudioStream(inputStream, this::resolveCurrentPlaybackTicks, failure -> markFailed("Could not stream .ogg file " + songFile, failure));
				} catch (IOException | RuntimeException exception) {
					// Closed here because no stream took over the input.
					closeQuietly(inputStream);
					return failStream("Could not open .ogg file " + songFile, exception);
				}
			}

			// A missing file yields an empty stream and marks the instance failed, which also
			// stops it.
			return failStream("Missing .ogg file for " + this.songPath, null);
		}, Util.backgroundExecutor());
	}

	@Override
	public void tick() {
		Level level = Minecraft.getInstance().level;
		// A lost level or any recorded failure stops playback, and tick never restarts it.
		if (level == null || this.failed) {
			stop();
			return;
		}

		this.localPlaybackTicks = resolveCurrentPlaybackTicks();
		if (this.durationTicks > 0 && this.localPlaybackTicks >= this.durationTicks) {
			this.endedNaturally = true;
			stop();
			return;
		}

		updatePositionAndVolume();
	}

	private int resolveCurrentPlaybackTicks() {
		long currentGameTime = getCurrentGameTime();
		// e.g. with a shared start at game time 1000 and now 1600, the position is 600; without
		// one, start 200 anchored at 1500 with now 1600 gives 300.
		long playbackTicks = this.hasPlayStartGameTime
			? currentGameTime - this.playStartGameTime
			: this.fallbackStartTicks + (currentGameTime - this.fallbackLevelGameTime);
		// A clock behind the start becomes 0, and values beyond int range saturate before being
		// clamped to the song length.
		return clampPlaybackTicks(safeTickCount(playbackTicks));
	}

	private long getCurrentGameTime() {
		Level level = Minecraft.getInstance().level;
		if (level != null) {
			return level.getGameTime();
		}

		// With no level, the fallback anchor plus the wall time since construction serves as the
		// game time.
		return this.fallbackLevelGameTime + estimateElapsedTicksFromNanos();
	}

	// Approximates elapsed game ticks at 50 ms per tick when no level is available.
	private long estimateElapsedTicksFromNanos() {
		long elapsedNanos = Math.max(0L, System.nanoTime() - this.createdNanoTime);
		// 5.0E7 ns is 50 ms, one tick at 20 ticks per second; e.g. 1.23 s elapsed rounds to 25
		// ticks.
		return Math.max(0L, Math.round(elapsedNanos / 5.0E7D));
	}

	private int clampPlaybackTicks(int playbackTicks) {
		if (this.durationTicks > 0) {
			// With a known duration the result lies in 0..durationTicks-1; e.g. duration 200 turns
			// 250 into 199.
			return Math.max(0, Math.min(playbackTicks, Math.max(0, this.durationTicks - 1)));
		}

		return Math.max(0, playbackTicks);
	}

	private static int safeTickCount(long ticks) {
		if (ticks <= 0L) {
			return 0;
		}

		return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)ticks;
	}

	private void updatePositionAndVolume() {
		Minecraft minecraft = Minecraft.getInstance();
		LocalPlayer player = minecraft.player;
		Level level = minecraft.level;
		Vec3 emitterPosition = resolveEmitterPosition(level, player);
		this.x = emitterPosition.x;
		this.y = emitterPosition.y;
		this.z = emitterPosition.z;
		this.volume = calculateNetworkVolume(level, player);
	}

	private Vec3 resolveEmitterPosition(Level level, LocalPlayer player) {
		// Contributors take precedence as emitter candidates. Speakers are used when there are no
		// contributors, and the report block is used when both lists are empty.
		List<BlockPos> positions = this.contributorPositions.isEmpty() ? this.speakerPositions : this.contributorPositions;
		if (positions.isEmpty()) {
			return resolveSpeakerCenter(level, this.reportBlockPos);
		}

		BlockPos closestPos = positions.get(0);
		// Without a player, the first listed position is used.
		if (player != null) {
			double closestDistance = Double.MAX_VALUE;
			for (BlockPos position : positions) {
				Vec3 center = resolveSpeakerCenter(level, position);
				double distance = player.distanceToSqr(center);
				if (distance < closestDistance) {
					closestDistance = distance;
					closestPos = position;
				}
			}
		}

		return resolveSpeakerCenter(level, closestPos);
	}

	private float calculateNetworkVolume(Level level, LocalPlayer player) {
		// With no player or no contributors the sound stays silent but keeps running.
		if (player == null || this.contributorPositions.isEmpty()) {
			return 0.0F;
		}

		float totalContribution = 0.0F;
		for (BlockPos position : this.contributorPositions) {
			totalContribution += calculateDistanceVolume(player, resolveSpeakerCenter(level, position));
		}

		// volumeScale is applied after limiting, so the final volume exceeds 3 when the scale is
		// above 1.
		return this.volumeScale * limitNetworkVolume(totalContribution);
	}

	// Contributions above the knee are halved, then capped at the maximum network volume.
	private static float limitNetworkVolume(float totalContribution) {
		if (totalContribution <= SOFT_VOLUME_KNEE) {
			return Math.max(0.0F, totalContribution);
		}

		// e.g. a total of 3.0 becomes 2.5, and any total of 4.0 or more reaches the cap of 3.
		float softened = SOFT_VOLUME_KNEE + (totalContribution - SOFT_VOLUME_KNEE) * 0.5F;
		return Math.min(MAX_NETWORK_VOLUME, softened);
	}

	private static Vec3 resolveSpeakerCenter(Level level, BlockPos blockPos) {
		Direction facing = Direction.NORTH;
		// Unloaded chunks and blocks without FACING default to north, so a center can still be
		// computed for positions out of range.
		if (level != null && level.hasChunkAt(blockPos)) {
			BlockState state = level.getBlockState(blockPos);
			if (state.hasProperty(StageBoxSpeakerBlock.FACING)) {
				facing = state.getValue(StageBoxSpeakerBlock.FACING);
			}
		}

		Vec3 center = StageBoxSpeakerBlock.getSpeakerCenter(blockPos, facing);
		return new Vec3(center.x, center.y + 0.2D, center.z);
	}

	private static float calculateDistanceVolume(LocalPlayer player, Vec3 speakerCenter) {
		double distance = player.distanceToSqr(speakerCenter);
		float distanceBlocks = (float)Math.sqrt(distance);
		if (distanceBlocks <= FULL_VOLUME_RANGE_BLOCKS) {
			return 1.0F;
		}

		if (distanceBlocks >= MAX_HEARING_RANGE_BLOCKS) {
			return 0.0F;
		}

		// Linear over the 122 blocks between the two ranges; e.g. 67 blocks away gives 1 - 61/122
		// = 0.5.
		return 1.0F - ((distanceBlocks - FULL_VOLUME_RANGE_BLOCKS) / (MAX_HEARING_RANGE_BLOCKS - FULL_VOLUME_RANGE_BLOCKS));
	}

	private AudioStream failStream(String reason, Throwable exception) {
		markFailed(reason, exception);
		// Returns a silent stream instead of completing the future exceptionally, so the engine
		// still receives a valid stream.
		return StageBoxOggAudioStream.empty();
	}

	private void markFailed(String reason, Throwable exception) {
		// Only the first reason is kept and logged, but stop runs on every call.
		if (!this.failed) {
			this.failed = true;
			this.failureReason = reason;
			if (exception == null) {
				LOGGER.warn("StageBox speaker playback failed: {}", reason);
			} else {
				LOGGER.warn("StageBox speaker playback failed: {}", reason, exception);
			}
		}

		stop();
	}

	private static List<BlockPos> immutablePositions(List<BlockPos> positions) {
		// Copies into an unmodifiable list of immutable positions, so later changes to the
		// caller's list or to mutable BlockPos values cannot move speakers.
		return positions.stream().map(BlockPos::immutable).toList();
	}

	private static void closeQuietly(InputStream inputStream) {
		if (inputStream == null) {
			return;
		}

		try {
			// Close errors are ignored because the open failure is already being reported.
			inputStream.close();
		} catch (IOException ignored) {
		}
	}
}
