// Stand-in for the Minecraft/Forge type net.minecraftforge.registries.RegisterEvent, written from StageBox's calls.
package net.minecraftforge.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** host: fired on the mod bus once per registry; DeferredRegisters for that registry fill it then. */
public class RegisterEvent extends Event {
    // host: the order in which the launcher fires registration
    public static final List<ResourceKey<? extends Registry<?>>> ORDER = List.of(Registries.BLOCK, Registries.ITEM,
            Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.PARTICLE_TYPE, Registries.CREATIVE_MODE_TAB);

    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    // host: posts one RegisterEvent per registry in ORDER on the given (mod) bus
    public static void fireAll(IEventBus modBus) {
        for (ResourceKey<? extends Registry<?>> key : ORDER) {
            modBus.post(new RegisterEvent(key));
        }
    }
}
