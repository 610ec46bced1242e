// Stand-in for the Minecraft/Forge type net.minecraftforge.registries.RegistryObject, written from StageBox's calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds an id and a value set later; get on an unset value throws IllegalStateException in this
 * stub, unlike Forge, which throws NullPointerException.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public T get() {
        T current = value;
        if (current == null) {
            throw new IllegalStateException("Registry Object not present: " + id);
        }
        return current;
    }

    public ResourceLocation getId() {
        return id;
    }

    void set(T value) {
        this.value = value;
    }
}
