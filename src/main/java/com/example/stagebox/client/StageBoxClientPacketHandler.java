/*
 * Routes decoded packets into client state. Each list packet, with the speaker position it belongs
 * to, goes to the open StageBoxSpeakerScreen. If a different screen or no screen is open, the list
 * packet is dropped. The pixel light group state packet goes straight to PixelLightNetworkManager
 * for the current client level, so it takes effect whether or not any screen is open.
 */
package com.example.stagebox.client;

import com.example.stagebox.client.screen.StageBoxSpeakerScreen;
import com.example.stagebox.network.PixelLightGroupStatePacket;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.pixel.PixelLightNetworkManager;

import net.minecraft.client.Minecraft;

public final class StageBoxClientPacketHandler {
    private StageBoxClientPacketHandler() {}

    public static void handleLedScreenList(SpeakerLedScreenListPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // If the speaker screen was closed or replaced before this reply arrived, the list is
        // ignored. Otherwise the screen gets the speaker position along with the list.
        if (minecraft.screen instanceof StageBoxSpeakerScreen screen) {
            screen.handleLedScreenList(packet.speakerPos(), packet.screens());
        }
    }

    public static void handlePixelLightList(SpeakerPixelLightListPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StageBoxSpeakerScreen screen) {
            screen.handlePixelLightList(packet.speakerPos(), packet.groups());
        }
    }

    public static void handlePixelLightGroupState(PixelLightGroupStatePacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // A null level means no world is loaded on the client, so there is nowhere to apply the
        // positions and settings, and the packet is discarded.
        if (minecraft.level != null) {
            PixelLightNetworkManager.applyRemoteGroupState(minecraft.level, packet.positions(), packet.settings());
        }
    }

    public static void handleTrackingSpotlightList(SpeakerTrackingSpotlightListPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StageBoxSpeakerScreen screen) {
            // Unlike the other list packets, this one carries a player list as well as the
            // spotlights, and both go to the screen in one call.
            screen.handleTrackingSpotlightList(packet.speakerPos(), packet.spotlights(), packet.players());
        }
    }

    public static void handleSmokeMachineList(SpeakerSmokeMachineListPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StageBoxSpeakerScreen screen) {
            screen.handleSmokeMachineList(packet.speakerPos(), packet.machines());
        }
    }

    public static void handleSparkFountainList(SpeakerSparkFountainListPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StageBoxSpeakerScreen screen) {
            screen.handleSparkFountainList(packet.speakerPos(), packet.fountains());
        }
    }

    public static void handleDjControllerList(SpeakerDjControllerListPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof StageBoxSpeakerScreen screen) {
            screen.handleDjControllerList(packet.speakerPos(), packet.controllers());
        }
    }
}
