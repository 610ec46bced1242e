/*
 * Keeps a client-side cache of the positions of speakers that are playing a song. The cache is
 * rebuilt at most every two game ticks by tick(), so a parrot can ask whether music is within 30
 * blocks. clear() resets the cache when no level is loaded. isStageBoxMusicNearby reads only the
 * cached list, so it returns false until tick() has filled it for the parrot's level.
 */
package com.example.stagebox.client.sound;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Parrot;

public final class StageBoxParrotDanceManager {
	public static final double PARROT_DANCE_RANGE = 30.0D;

	private static final int SPEAKER_CACHE_INTERVAL_TICKS = 2;

	private static ClientLevel cachedLevel;
	private static long lastCacheGameTime = Long.MIN_VALUE;
	private static List<BlockPos> activeSpeakerPositions = List.of();

	private StageBoxParrotDanceManager() {
	}

	public static void tick() {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			clear();
			return;
		}

		long gameTime = level.getGameTime();
		// Refresh when the level changed, after clear(), when game time went backwards, or two
		// ticks have passed; cached at 100, the next refresh is at 102.
		if (cachedLevel != level
			|| lastCacheGameTime == Long.MIN_VALUE
			|| gameTime < lastCacheGameTime
			|| gameTime - lastCacheGameTime >= SPEAKER_CACHE_INTERVAL_TICKS) {
			refreshActiveSpeakers(level, gameTime);
		}
	}

	public static boolean isStageBoxMusicNearby(Parrot parrot) {
		if (parrot == null || parrot.level() != cachedLevel || activeSpeakerPositions.isEmpty()) {
			return false;
		}

		for (BlockPos speakerPos : activeSpeakerPositions) {
			// Distance is measured from the block's center and must be strictly under 30 blocks.
			if (speakerPos.closerToCenterThan(parrot.position(), PARROT_DANCE_RANGE)) {
				return true;
			}
		}

		return false;
	}

	public static void clear() {
		cachedLevel = null;
		lastCacheGameTime = Long.MIN_VALUE;
		activeSpeakerPositions = List.of();
	}

	private static void refreshActiveSpeakers(ClientLevel level, long gameTime) {
		List<BlockPos> positions = new ArrayList<>();
		for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
			if (speaker.isActive()
				&& speaker.wantsPlayback()
				&& !speaker.isAutoPaused()
				&& !speaker.getPlayingSongPath().isEmpty()) {
				positions.add(speaker.getBlockPos().immutable());
			}
		}

		cachedLevel = level;
		lastCacheGameTime = gameTime;
		// The list is assigned only once it is complete, as an unmodifiable copy.
		activeSpeakerPositions = List.copyOf(positions);
	}
}
