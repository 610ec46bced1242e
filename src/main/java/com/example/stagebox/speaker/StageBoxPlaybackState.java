/*
 * Names the three playback states of a speaker and converts stored ids or names back to states,
 * falling back instead of throwing on bad input.
 */
package com.example.stagebox.speaker;

public enum StageBoxPlaybackState {
    STOPPED,
    PLAYING,
    PAUSED;

    public boolean isPlaying() {
        return this == PLAYING;
    }

    public boolean isPaused() {
        return this == PAUSED;
    }

    public boolean isStopped() {
        return this == STOPPED;
    }

    /**
     * Ranks PLAYING 2, PAUSED 1 and STOPPED 0, so taking the highest value favours playing over
     * paused over stopped.
     */
    public int mergePriority() {
        return switch (this) {
            case STOPPED -> 0;
            case PAUSED -> 1;
            case PLAYING -> 2;
        };
    }

    public static StageBoxPlaybackState byId(int id) {
        StageBoxPlaybackState[] values = values();
        // Unlike the other byId methods this does not clamp: any out-of-range id, such as 5 or -1,
        // becomes STOPPED.
        return id >= 0 && id < values.length ? values[id] : STOPPED;
    }

    public static StageBoxPlaybackState byName(String name, StageBoxPlaybackState fallback) {
        if (name == null || name.isBlank()) {
            return fallback;
        }

        try {
            return valueOf(name);
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
