// Stand-in for the Minecraft/Forge type net.minecraftforge.network.SimpleChannel, written from StageBox's calls.
package net.minecraftforge.network;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Messages are encoded to bytes on send and queued; the host delivers them later (next tick), decoding the bytes
 * and calling the handler with a Context, as over a real connection.
 */
public class SimpleChannel {
    private static final List<SimpleChannel> CHANNELS = new CopyOnWriteArrayList<>();

    private record Message<T>(Class<T> type, int id, NetworkDirection<?> direction,
            BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder,
            BiConsumer<T, CustomPayloadEvent.Context> handler) {}

    private record Pending(Message<?> message, byte[] bytes, PacketDistributor.PacketTarget target) {}

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new LinkedHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new LinkedHashMap<>();
    private final Deque<Pending> toServer = new ArrayDeque<>();
    private final Deque<Pending> toClient = new ArrayDeque<>();

    /**
     * The protocol version is ignored, so no version check between the two sides takes place,
     * unlike Forge.
     */
    SimpleChannel(ResourceLocation name, int protocolVersion) {
        this.name = name;
        CHANNELS.add(this);
    }

    public <T> MessageBuilder<T> messageBuilder(Class<T> type, int id) {
        return new MessageBuilder<>(type, id);
    }

    public SimpleChannel build() {
        return this;
    }

    public void send(Object packet, PacketDistributor.PacketTarget target) {
        Message<?> message = byType.get(packet.getClass());
        if (message == null) {
            throw new IllegalArgumentException("Unregistered message " + packet.getClass().getName() + " on " + name);
        }
        if (message.direction() != null && message.direction().isServerbound() != target.isServerbound()) {
            throw new IllegalArgumentException("Message " + packet.getClass().getSimpleName() + " is registered "
                    + message.direction() + " but sent to " + target.distributor());
        }
        Pending pending = new Pending(message, encode(message, packet), target);
        synchronized (this) {
            (target.isServerbound() ? toServer : toClient).add(pending);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> byte[] encode(Message<T> message, Object packet) {
        ByteBuf raw = Unpooled.buffer();
        message.encoder().accept((T) packet, new FriendlyByteBuf(raw));
        byte[] bytes = new byte[raw.readableBytes()];
        raw.getBytes(raw.readerIndex(), bytes);
        return bytes;
    }

    private static <T> void receive(Message<T> message, byte[] bytes, CustomPayloadEvent.Context context) {
        ByteBuf raw = Unpooled.wrappedBuffer(bytes);
        T packet = message.decoder().apply(new FriendlyByteBuf(raw));
        if (raw.readableBytes() > 0) {
            throw new IllegalStateException("Packet " + message.type().getSimpleName() + " (id " + message.id()
                    + ") was larger than expected, found " + raw.readableBytes() + " bytes extra whilst reading");
        }
        message.handler().accept(packet, context);
    }

    private synchronized List<Pending> drain(boolean serverbound) {
        Deque<Pending> queue = serverbound ? toServer : toClient;
        List<Pending> list = new ArrayList<>(queue);
        queue.clear();
        return list;
    }

    private static void deliver(List<Pending> serverbound, List<Pending> clientbound, ServerPlayer player,
            ResourceKey<Level> clientDimension) {
        for (Pending pending : serverbound) {
            receive(pending.message(), pending.bytes(), new CustomPayloadEvent.Context(player, false));
        }
        for (Pending pending : clientbound) {
            Object argument = pending.target().argument();
            // Any target other than DIMENSION reaches the client only if its argument is that same
            // player object, whereas Forge also has targets, such as all players, that name no
            // single player.
            boolean reaches = pending.target().distributor() == PacketDistributor.DIMENSION
                    ? clientDimension != null && clientDimension.equals(argument)
                    : player != null && argument == player;
            if (reaches) {
                receive(pending.message(), pending.bytes(), new CustomPayloadEvent.Context(null, true));
            }
        }
    }

    // host: delivers what was queued before this call: client -> server packets with `player` as sender,
    // then server -> client packets that reach the one client (PLAYER == player; DIMENSION == clientDimension,
    // the client level's dimension, null when the client has no level). Packets sent meanwhile wait for the next call.
    public void deliverPending(ServerPlayer player, ResourceKey<Level> clientDimension) {
        deliver(drain(true), drain(false), player, clientDimension);
    }

    // host
    public static List<SimpleChannel> channels() {
        return List.copyOf(CHANNELS);
    }

    public class MessageBuilder<T> {
        private final Class<T> type;
        private final int id;
        private NetworkDirection<?> direction;
        private BiConsumer<T, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, T> decoder;
        private BiConsumer<T, CustomPayloadEvent.Context> handler;

        private MessageBuilder(Class<T> type, int id) {
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<T> direction(NetworkDirection<?> direction) {
            this.direction = direction;
            return this;
        }

        public MessageBuilder<T> encoder(BiConsumer<T, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<T> decoder(Function<FriendlyByteBuf, T> decoder) {
            this.decoder = decoder;
            return this;
        }

        /**
         * The handler runs on the thread that calls deliverPending, not on a network thread as in
         * Forge.
         */
        public MessageBuilder<T> consumerNetworkThread(BiConsumer<T, CustomPayloadEvent.Context> handler) {
            this.handler = handler;
            return this;
        }

        public SimpleChannel add() {
            if (encoder == null || decoder == null || handler == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, decoder and consumer");
            }
            synchronized (SimpleChannel.this) {
                if (byId.containsKey(id)) {
                    throw new IllegalStateException("Message id " + id + " already used on " + name);
                }
                if (byType.containsKey(type)) {
                    throw new IllegalStateException("Message " + type.getName() + " already registered on " + name);
                }
                Message<T> message = new Message<>(type, id, direction, encoder, decoder, handler);
                byId.put(id, message);
                byType.put(type, message);
            }
            return SimpleChannel.this;
        }
    }
}
