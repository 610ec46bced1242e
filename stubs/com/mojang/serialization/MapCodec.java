// Stand-in for the Minecraft/Forge type com.mojang.serialization.MapCodec, written from StageBox's calls.
package com.mojang.serialization;

import java.util.function.Supplier;

// Does no encoding: it only exists.
public final class MapCodec<A> {
    private MapCodec(Supplier<? extends A> factory) {
    }

    public static <A> MapCodec<A> unit(Supplier<A> factory) {
        return new MapCodec<>(factory);
    }
}
