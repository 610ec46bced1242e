// Stand-in for the Minecraft/Forge type net.minecraft.client.sounds.SoundBufferLibrary, written from StageBox's calls.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

// Opens sound files (.ogg) from the resource manager as decoded streams.
public class SoundBufferLibrary {
    private final ResourceManager resourceManager;

    public SoundBufferLibrary() { // host:
        this(new ClasspathResourceManager());
    }

    public SoundBufferLibrary(ResourceManager resourceManager) { // host:
        this.resourceManager = resourceManager;
    }

    /**
     * Opens the file at once on the calling thread and ignores looping; the public library opens
     * on a background executor and wraps a looping stream.
     */
    public CompletableFuture<AudioStream> getStream(ResourceLocation path, boolean looping) {
        Optional<Resource> resource = this.resourceManager.getResource(path);
        if (resource.isEmpty()) {
            return CompletableFuture.failedFuture(new IOException("Missing sound file " + path));
        }
        InputStream input = null;
        try {
            input = resource.get().open();
            return CompletableFuture.completedFuture(new JOrbisAudioStream(input));
        } catch (IOException | RuntimeException exception) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            return CompletableFuture.failedFuture(exception);
        }
    }
}
