/*
 * Sets up the mod's single Forge SimpleChannel and registers each packet type under a numeric ID
 * with its encoder, decoder and handler. It also offers sendToServer for client-to-server packets
 * and sendToPlayer for packets to one client. register must run before any packet is sent: it adds
 * every message and then calls CHANNEL.build(). IDs come from one counter in call order, so client
 * and server agree on packet identity only when they register the same types in the same order.
 */
package com.example.stagebox.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;

public final class StageBoxNetwork {
    /**
     * Given to networkProtocolVersion, so the channel can compare the value between client and
     * server.
     */
    private static final int PROTOCOL_VERSION = 1;
    public static final SimpleChannel CHANNEL = ChannelBuilder
        .named(ResourceLocation.fromNamespaceAndPath("stagebox", "main"))
        .networkProtocolVersion(PROTOCOL_VERSION)
        .simpleChannel();

    /**
     * Each registerMessage call takes the current value and then increments it. The first
     * registration therefore gets 0, and the twenty-second, SpeakerDjControllerListPacket, gets
     * 21.
     */
    private static int nextMessageId = 0;

    private StageBoxNetwork() {
    }

    /**
     * The order of these calls is part of the wire format. Inserting a registration in the middle
     * shifts the ID of every later packet; SpeakerTrackingSpotlightListPacket, for example,
     * currently gets 12.
     */
    public static void register() {
        // These first four use the overload without a direction, so no direction is set for them.
        // Their handlers must cope with either side; StageLedScreenSettingsPacket does this by
        // ignoring a null sender.
        registerMessage(SpeakerActionPacket.class, SpeakerActionPacket::encode, SpeakerActionPacket::decode,
                SpeakerActionPacket::handle);
        registerMessage(StageLightControlPacket.class, StageLightControlPacket::encode,
                StageLightControlPacket::decode, StageLightControlPacket::handle);
        registerMessage(SpeakerPlaybackErrorPacket.class, SpeakerPlaybackErrorPacket::encode,
                SpeakerPlaybackErrorPacket::decode, SpeakerPlaybackErrorPacket::handle);
        registerMessage(StageLedScreenSettingsPacket.class, StageLedScreenSettingsPacket::encode,
                StageLedScreenSettingsPacket::decode, StageLedScreenSettingsPacket::handle);
        // From here on every message gets a direction: request and control packets are
        // PLAY_TO_SERVER, while list and state replies are PLAY_TO_CLIENT.
        registerMessage(SpeakerLedScreenListRequestPacket.class, SpeakerLedScreenListRequestPacket::encode,
                SpeakerLedScreenListRequestPacket::decode, SpeakerLedScreenListRequestPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerLedScreenListPacket.class, SpeakerLedScreenListPacket::encode,
                SpeakerLedScreenListPacket::decode, SpeakerLedScreenListPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registerMessage(SpeakerLedScreenControlPacket.class, SpeakerLedScreenControlPacket::encode,
                SpeakerLedScreenControlPacket::decode, SpeakerLedScreenControlPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerPixelLightListRequestPacket.class, SpeakerPixelLightListRequestPacket::encode,
                SpeakerPixelLightListRequestPacket::decode, SpeakerPixelLightListRequestPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerPixelLightListPacket.class, SpeakerPixelLightListPacket::encode,
                SpeakerPixelLightListPacket::decode, SpeakerPixelLightListPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registerMessage(SpeakerPixelLightControlPacket.class, SpeakerPixelLightControlPacket::encode,
                SpeakerPixelLightControlPacket::decode, SpeakerPixelLightControlPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registerMessage(PixelLightGroupStatePacket.class, PixelLightGroupStatePacket::encode,
                PixelLightGroupStatePacket::decode, PixelLightGroupStatePacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        registerMessage(SpeakerTrackingSpotlightListRequestPacket.class,
                SpeakerTrackingSpotlightListRequestPacket::encode,
                SpeakerTrackingSpotlightListRequestPacket::decode,
                SpeakerTrackingSpotlightListRequestPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerTrackingSpotlightListPacket.class,
                SpeakerTrackingSpotlightListPacket::encode,
                SpeakerTrackingSpotlightListPacket::decode,
                SpeakerTrackingSpotlightListPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registerMessage(SpeakerTrackingSpotlightControlPacket.class,
                SpeakerTrackingSpotlightControlPacket::encode,
                SpeakerTrackingSpotlightControlPacket::decode,
                SpeakerTrackingSpotlightControlPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerSmokeMachineListRequestPacket.class,
                SpeakerSmokeMachineListRequestPacket::encode,
                SpeakerSmokeMachineListRequestPacket::decode,
                SpeakerSmokeMachineListRequestPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerSmokeMachineListPacket.class,
                SpeakerSmokeMachineListPacket::encode,
                SpeakerSmokeMachineListPacket::decode,
                SpeakerSmokeMachineListPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registerMessage(SpeakerSmokeMachineControlPacket.class,
                SpeakerSmokeMachineControlPacket::encode,
                SpeakerSmokeMachineControlPacket::decode,
                SpeakerSmokeMachineControlPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerSparkFountainListRequestPacket.class,
                SpeakerSparkFountainListRequestPacket::encode,
                SpeakerSparkFountainListRequestPacket::decode,
                SpeakerSparkFountainListRequestPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registerMessage(SpeakerSparkFountainListPacket.class,
                SpeakerSparkFountainListPacket::encode,
                SpeakerSparkFountainListPacket::decode,
                SpeakerSparkFountainListPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        registerMessage(SpeakerSparkFountainControlPacket.class,
                SpeakerSparkFountainControlPacket::encode,
                SpeakerSparkFountainControlPacket::decode,
                SpeakerSparkFountainControlPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        registerMessage(
                SpeakerDjControllerListRequestPacket.class,
                SpeakerDjControllerListRequestPacket::encode,
                SpeakerDjControllerListRequestPacket::decode,
                SpeakerDjControllerListRequestPacket::handle,
                NetworkDirection.PLAY_TO_SERVER);
        registerMessage(
                SpeakerDjControllerListPacket.class,
                SpeakerDjControllerListPacket::encode,
                SpeakerDjControllerListPacket::decode,
                SpeakerDjControllerListPacket::handle,
                NetworkDirection.PLAY_TO_CLIENT);
        // Runs only after every message above has been added to the channel.
        CHANNEL.build();
    }

    public static void sendToServer(Object packet) {
        // PacketDistributor.SERVER with noArg targets the connected server, so this is called from
        // the client.
        CHANNEL.send(packet, PacketDistributor.SERVER.noArg());
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // Targets only this player's connection, for example a list reply to the player who asked
        // for it.
        CHANNEL.send(packet, PacketDistributor.PLAYER.with(player));
    }

    /**
     * consumerNetworkThread makes the handler run on the network thread. That is why the handlers
     * shown defer game-state work with ctx.enqueueWork.
     */
    private static <T> void registerMessage(Class<T> type,
                                            BiConsumer<T, FriendlyByteBuf> encoder,
                                            Function<FriendlyByteBuf, T> decoder,
                                            BiConsumer<T, CustomPayloadEvent.Context> handler) {
        CHANNEL.messageBuilder(type, nextMessageId++)
            .encoder(encoder)
            .decoder(decoder)
            .consumerNetworkThread(handler)
            .add();
    }

    /**
     * Same as the overload above, but also limits the message to one side through
     * direction.direction(). Both overloads draw from the same ID counter.
     */
    private static <T> void registerMessage(Class<T> type,
                                            BiConsumer<T, FriendlyByteBuf> encoder,
                                            Function<FriendlyByteBuf, T> decoder,
                                            BiConsumer<T, CustomPayloadEvent.Context> handler,
                                            NetworkDirection<?> direction) {
        CHANNEL.messageBuilder(type, nextMessageId++)
            .direction(direction.direction())
            .encoder(encoder)
            .decoder(decoder)
            .consumerNetworkThread(handler)
            .add();
    }
}
