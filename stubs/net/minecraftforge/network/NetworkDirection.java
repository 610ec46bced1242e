// Stand-in for the Minecraft/Forge type net.minecraftforge.network.NetworkDirection, written from StageBox's calls.
package net.minecraftforge.network;

public final class NetworkDirection<T> {
    public static final NetworkDirection<Object> PLAY_TO_SERVER = new NetworkDirection<>(true, "PLAY_TO_SERVER");
    public static final NetworkDirection<Object> PLAY_TO_CLIENT = new NetworkDirection<>(false, "PLAY_TO_CLIENT");

    private final boolean toServer;
    private final String name;

    private NetworkDirection(boolean toServer, String name) {
        this.toServer = toServer;
        this.name = name;
    }

    /** The flow of this direction, as SimpleChannel's message builder takes it. */
    public NetworkDirection<T> direction() {
        return this;
    }

    public boolean isServerbound() {
        return toServer;
    }

    @Override
    public String toString() {
        return name;
    }
}
