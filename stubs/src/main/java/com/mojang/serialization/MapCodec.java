// Stand-in for Mojang DataFixerUpper's MapCodec (not served here): only what the mod calls.
package com.mojang.serialization;

import java.util.function.Supplier;

/** Blocks name their codec; the stand-in never encodes with it, it only hands out the value. */
public class MapCodec<A> {
    private final Supplier<A> value;

    private MapCodec(Supplier<A> value) { this.value = value; }

    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>(value); }

    public A get() { return value.get(); }
}
