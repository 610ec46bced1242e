// Stand-in for the Minecraft/Forge type net.minecraft.core.HolderLookup, written from StageBox's calls.
package net.minecraft.core;

public interface HolderLookup {
    // The mod only passes the registry lookup through to saving and loading; it never reads from it.
    interface Provider {
        // host: the lookup the launcher hands to saving, loading and update tags.
        Provider EMPTY = new Provider() {
        };
    }
}
