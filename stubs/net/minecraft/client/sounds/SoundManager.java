// Stand-in for the Minecraft/Forge type net.minecraft.client.sounds.SoundManager, written from StageBox's calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

// No audio device: a playing sound's stream is read at its real data rate, one tick of PCM per client tick,
// and the bytes read are counted per sound.
public class SoundManager {
    private final SoundBufferLibrary soundBuffers;
    private final Map<SoundInstance, Playing> playing = new IdentityHashMap<>();
    private final Map<SoundInstance, long[]> bytesRead = new IdentityHashMap<>();
    private long totalBytesRead;

    public SoundManager() {
        this(new SoundBufferLibrary());
    }

    public SoundManager(SoundBufferLibrary soundBuffers) { // host:
        this.soundBuffers = soundBuffers;
    }

    public void play(SoundInstance instance) {
        if (instance == null || this.playing.containsKey(instance)) {
            return;
        }
        WeighedSoundEvents events = instance.resolve(this);
        Sound sound = instance.getSound();
        if (events == null || sound == null) {
            return;
        }
        if (instance.getVolume() <= 0.0F && !instance.canStartSilent()) {
            return;
        }
        CompletableFuture<AudioStream> stream = instance.getStream(this.soundBuffers, sound, instance.isLooping());
        this.playing.put(instance, new Playing(stream));
        this.bytesRead.put(instance, new long[1]);
    }

    public void stop(SoundInstance instance) {
        Playing entry = this.playing.remove(instance);
        if (entry != null) {
            entry.close();
        }
    }

    // host: one client tick. Tickable sounds are ticked and dropped once stopped; each stream is read by one
    // tick of PCM (sampleRate / 20 frames); a sound whose stream is empty (or fails) ends.
    public void tick() {
        for (Map.Entry<SoundInstance, Playing> entry : new ArrayList<>(this.playing.entrySet())) {
            SoundInstance instance = entry.getKey();
            Playing sound = entry.getValue();
            if (instance instanceof TickableSoundInstance tickable) {
                if (!tickable.isStopped()) {
                    tickable.tick();
                }
                if (tickable.isStopped()) {
                    stop(instance);
                    continue;
                }
            }
            if (this.playing.get(instance) != sound) {
                continue;
            }
            int read = sound.readTick();
            this.bytesRead.get(instance)[0] += Math.max(0, read);
            this.totalBytesRead += Math.max(0, read);
            if (read <= 0) {
                stop(instance);
            }
        }
    }

    public List<SoundInstance> getPlayingSounds() { // host:
        return Collections.unmodifiableList(new ArrayList<>(this.playing.keySet()));
    }

    public long getBytesRead(SoundInstance instance) { // host: PCM bytes read for a sound (kept after it ends)
        long[] count = this.bytesRead.get(instance);
        return count == null ? 0L : count[0];
    }

    public long getTotalBytesRead() { // host:
        return this.totalBytesRead;
    }

    public AudioFormat getFormat(SoundInstance instance) { // host: null while not playing or not opened yet
        Playing entry = this.playing.get(instance);
        return entry == null || entry.stream == null ? null : entry.stream.getFormat();
    }

    public void stopAll() { // host:
        for (SoundInstance instance : new ArrayList<>(this.playing.keySet())) {
            stop(instance);
        }
    }

    private static final class Playing {
        private final CompletableFuture<AudioStream> future;
        private AudioStream stream;
        private boolean closed;

        Playing(CompletableFuture<AudioStream> future) {
            this.future = future;
        }

        // Bytes read this tick; 0 at the end of the stream, -1 when the stream could not be opened or read.
        int readTick() {
            try {
                if (this.stream == null) {
                    this.stream = this.future.join();
                    if (this.stream == null) {
                        return -1;
                    }
                }
                AudioFormat format = this.stream.getFormat();
                int frames = Math.max(1, Math.round(format.getSampleRate() / 20.0F));
                ByteBuffer buffer = this.stream.read(frames * Math.max(1, format.getChannels()) * 2);
                return buffer == null ? 0 : buffer.remaining();
            } catch (IOException | RuntimeException exception) {
                return -1;
            }
        }

        void close() {
            if (this.closed) {
                return;
            }
            this.closed = true;
            this.future.whenComplete((stream, failure) -> {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            });
        }
    }
}
