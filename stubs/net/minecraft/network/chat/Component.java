// Stand-in for the Minecraft/Forge type net.minecraft.network.chat.Component, written from StageBox's calls.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent empty() {
        return MutableComponent.literalOf("");
    }

    static MutableComponent literal(String text) {
        return MutableComponent.literalOf(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.translatableOf(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatableOf(key, null, args);
    }

    // The text of this component and its siblings, translatable keys resolved.
    String getString();
}
