// Stand-in for the Minecraft/Forge type net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext, written from StageBox's calls.
package net.minecraftforge.fml.javafmlmod;

import java.util.Arrays;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus = new EventBus();

    // host: one context per mod, handed to the @Mod class constructor
    public FMLJavaModLoadingContext(String modId) {
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
    }

    // host: registers a @Mod.EventBusSubscriber class on the bus its annotation names (MOD = this mod bus,
    // FORGE = MinecraftForge.EVENT_BUS) if it applies to dist; returns whether it was registered
    public boolean registerEventBusSubscriber(Class<?> subscriber, Dist dist) {
        Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
        if (annotation == null) {
            throw new IllegalArgumentException(subscriber.getName() + " is not annotated @Mod.EventBusSubscriber");
        }
        if (!Arrays.asList(annotation.value()).contains(dist)) {
            return false;
        }
        IEventBus bus = annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? modEventBus : MinecraftForge.EVENT_BUS;
        bus.register(subscriber);
        return true;
    }
}
