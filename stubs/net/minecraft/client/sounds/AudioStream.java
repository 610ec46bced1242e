// Stand-in for the Minecraft/Forge type net.minecraft.client.sounds.AudioStream, written from StageBox's calls.
package net.minecraft.client.sounds;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface AudioStream extends Closeable {
    AudioFormat getFormat();

    // Up to size bytes of PCM; an empty buffer at the end of the stream.
    ByteBuffer read(int size) throws IOException;
}
