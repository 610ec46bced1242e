// Stand-in for the Minecraft/Forge type net.minecraftforge.registries.DeferredRegister, written from StageBox's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private record Entry<T>(RegistryObject<? extends T> object, Supplier<? extends T> supplier) {}

    private final ForgeRegistry<T> registry;
    private final String modid;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean hooked;
    private boolean registered;

    private DeferredRegister(ForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(ForgeRegistry.of(registry.getRegistryKey()), modid);
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(ForgeRegistry.of(key), modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(modid, name);
        for (Entry<T> entry : entries) {
            if (entry.object().getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    public void register(IEventBus bus) {
        if (hooked) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        hooked = true;
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (event.getRegistryKey() != registry.getRegistryKey()) {
            return;
        }
        registered = true;
        for (Entry<T> entry : entries) {
            addEntry(entry);
        }
    }

    private <I extends T> void addEntry(Entry<T> entry) {
        @SuppressWarnings("unchecked")
        RegistryObject<I> object = (RegistryObject<I>) entry.object();
        @SuppressWarnings("unchecked")
        I value = (I) entry.supplier().get();
        registry.register(object.getId(), value);
        object.set(value);
    }
}
