// Stand-in for the Minecraft/Forge type net.minecraft.client.sounds.JOrbisAudioStream, written from StageBox's calls.
package net.minecraft.client.sounds;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

// Decodes an Ogg Vorbis stream with JOrbis into 16-bit signed little-endian interleaved PCM.
public class JOrbisAudioStream implements AudioStream {
    private static final int READ_CHUNK = 8192;

    private final InputStream input;
    private final SyncState syncState = new SyncState();
    private final StreamState streamState = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final DspState dspState = new DspState();
    private final Block block;
    private final AudioFormat format;
    private final float[][][] pcmHolder = new float[1][][];
    private final int[] pcmIndex;

    private byte[] pending = new byte[READ_CHUNK];
    private int pendingStart;
    private int pendingEnd;
    private boolean lastPageSeen;
    private long framesDecoded;
    private long lastFrame = -1L; // granule position of the last page: the stream's length in frames
    private boolean finished;

    public JOrbisAudioStream(InputStream input) throws IOException {
        this.input = input;
        this.syncState.init();
        this.info.init();
        Comment comment = new Comment();
        comment.init();

        if (!nextPage()) {
            throw new IOException("Not an Ogg stream");
        }
        this.streamState.init(this.page.serialno());
        this.streamState.pagein(this.page);
        noteLastPage();
        int headers = 0;
        while (headers < 3) {
            int result = this.streamState.packetout(this.packet);
            if (result == 1) {
                if (this.info.synthesis_headerin(comment, this.packet) < 0) {
                    throw new IOException("Not a Vorbis stream");
                }
                headers++;
            } else if (result < 0) {
                throw new IOException("Corrupt Vorbis header");
            } else {
                if (!nextPage()) {
                    throw new IOException("Truncated Vorbis header");
                }
                this.streamState.pagein(this.page);
                noteLastPage();
            }
        }

        if (this.dspState.synthesis_init(this.info) != 0) {
            throw new IOException("Could not start the Vorbis decoder");
        }
        this.block = new Block(this.dspState);
        this.pcmIndex = new int[this.info.channels];
        this.format = new AudioFormat((float) this.info.rate, 16, this.info.channels, true, false);
    }

    @Override
    public AudioFormat getFormat() {
        return this.format;
    }

    @Override
    public ByteBuffer read(int size) throws IOException {
        if (size <= 0) {
            return ByteBuffer.allocate(0);
        }
        while (this.pendingEnd - this.pendingStart < size && !this.finished) {
            if (!decodePacket()) {
                this.finished = true;
            }
        }
        int count = Math.min(size, this.pendingEnd - this.pendingStart);
        ByteBuffer buffer = ByteBuffer.allocate(count);
        buffer.put(this.pending, this.pendingStart, count).flip();
        this.pendingStart += count;
        return buffer;
    }

    @Override
    public void close() throws IOException {
        this.input.close();
    }

    private boolean nextPage() throws IOException {
        while (true) {
            int result = this.syncState.pageout(this.page);
            if (result == 1) {
                return true;
            }
            if (result < 0) {
                continue; // skipped bytes before a page; try again
            }
            int offset = this.syncState.buffer(READ_CHUNK);
            int read = this.input.read(this.syncState.data, offset, READ_CHUNK);
            if (read <= 0) {
                return false;
            }
            this.syncState.wrote(read);
        }
    }

    // Decodes the next audio packet into pending PCM; false at the end of the logical stream.
    private boolean decodePacket() throws IOException {
        while (true) {
            int result = this.streamState.packetout(this.packet);
            if (result == 1) {
                if (this.block.synthesis(this.packet) == 0) {
                    this.dspState.synthesis_blockin(this.block);
                }
                drainPcm();
                return true;
            }
            if (result < 0) {
                continue; // a gap in the data
            }
            if (this.lastPageSeen || !nextPage()) {
                return false;
            }
            if (this.streamState.pagein(this.page) < 0) {
                continue; // a page of another logical stream
            }
            noteLastPage();
        }
    }

    private void noteLastPage() {
        if (this.page.eos() != 0) {
            this.lastPageSeen = true;
            this.lastFrame = this.page.granulepos();
        }
    }

    private void drainPcm() {
        int channels = this.info.channels;
        int samples;
        while ((samples = this.dspState.synthesis_pcmout(this.pcmHolder, this.pcmIndex)) > 0) {
            float[][] pcm = this.pcmHolder[0];
            int keep = samples;
            if (this.lastFrame >= 0L) {
                // The last page's granule position cuts the padding of the final block.
                keep = (int) Math.max(0L, Math.min(samples, this.lastFrame - this.framesDecoded));
            }
            this.framesDecoded += samples;
            ensureSpace(keep * channels * 2);
            for (int i = 0; i < keep; i++) {
                for (int channel = 0; channel < channels; channel++) {
                    int value = Math.round(pcm[channel][this.pcmIndex[channel] + i] * 32767.0F);
                    value = Math.max(-32768, Math.min(32767, value));
                    this.pending[this.pendingEnd++] = (byte) value;
                    this.pending[this.pendingEnd++] = (byte) (value >> 8);
                }
            }
            this.dspState.synthesis_read(samples);
        }
    }

    private void ensureSpace(int bytes) {
        if (this.pendingStart > 0) {
            System.arraycopy(this.pending, this.pendingStart, this.pending, 0, this.pendingEnd - this.pendingStart);
            this.pendingEnd -= this.pendingStart;
            this.pendingStart = 0;
        }
        if (this.pendingEnd + bytes > this.pending.length) {
            this.pending = Arrays.copyOf(this.pending, Math.max(this.pending.length * 2, this.pendingEnd + bytes));
        }
    }
}
