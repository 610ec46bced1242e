// Stand-in for the Minecraft/Forge type net.minecraft.client.OptionInstance, written from StageBox's calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
