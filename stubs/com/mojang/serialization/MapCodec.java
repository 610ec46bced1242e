// Stand-in for the Minecraft/Forge type com.mojang.serialization.MapCodec, written from StageBox's calls.
package com.mojang.serialization;

import java.util.function.Supplier;

// Does no encoding: it only exists and carries the factory it was made from.
public final class MapCodec<A> {
    private final Supplier<? extends A> factory;

    private MapCodec(Supplier<? extends A> factory) {
        this.factory = factory;
    }

    public static <A> MapCodec<A> unit(Supplier<A> factory) {
        return new MapCodec<>(factory);
    }

    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>(() -> value);
    }

    // host: makes a value the way decoding would.
    public A create() {
        return factory.get();
    }
}
