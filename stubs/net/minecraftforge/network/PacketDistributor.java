// Stand-in for the Minecraft/Forge type net.minecraftforge.network.PacketDistributor, written from StageBox's calls.
package net.minecraftforge.network;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class PacketDistributor<T> {
    /**
     * Only SERVER, PLAYER and DIMENSION exist in this stub, unlike Forge, which also offers ALL,
     * NEAR, TRACKING_ENTITY and others.
     */
    public static final PacketDistributor<Void> SERVER = new PacketDistributor<>("SERVER", true);
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>("PLAYER", false);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>("DIMENSION", false);

    private final String name;
    private final boolean toServer;

    private PacketDistributor(String name, boolean toServer) {
        this.name = name;
        this.toServer = toServer;
    }

    public PacketTarget with(T argument) {
        return new PacketTarget(this, argument);
    }

    public PacketTarget noArg() {
        return new PacketTarget(this, null);
    }

    @Override
    public String toString() {
        return name;
    }

    /** Where a packet goes: the distributor and its argument (player or dimension key). */
    public static final class PacketTarget {
        private final PacketDistributor<?> distributor;
        private final Object argument;

        private PacketTarget(PacketDistributor<?> distributor, Object argument) {
            this.distributor = distributor;
            this.argument = argument;
        }

        public PacketDistributor<?> distributor() {
            return distributor;
        }

        public Object argument() {
            return argument;
        }

        public boolean isServerbound() {
            return distributor.toServer;
        }
    }
}
