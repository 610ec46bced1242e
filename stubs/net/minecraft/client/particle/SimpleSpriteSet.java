// Stand-in for the Minecraft/Forge type net.minecraft.client.particle.SimpleSpriteSet, written from StageBox's calls.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;

// host: the sprite set the engine hands to providers; sprites come from assets/<ns>/particles/<name>.json.
public class SimpleSpriteSet implements SpriteSet {
    private final List<TextureAtlasSprite> sprites;

    public SimpleSpriteSet(List<TextureAtlasSprite> sprites) {
        this.sprites = sprites.isEmpty()
                ? List.of(new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath("minecraft", "missingno")))
                : List.copyOf(sprites);
    }

    // The "textures" list of the particle's json; one blank sprite when there is none.
    public static SimpleSpriteSet load(ResourceManager resourceManager, ResourceLocation particleId) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        if (particleId != null) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(particleId.getNamespace(), "particles/" + particleId.getPath() + ".json");
            Optional<Resource> resource = resourceManager.getResource(file);
            if (resource.isPresent()) {
                try (InputStream input = resource.get().open(); Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("textures")) {
                        for (JsonElement texture : json.getAsJsonArray("textures")) {
                            sprites.add(new TextureAtlasSprite(parse(texture.getAsString())));
                        }
                    }
                } catch (IOException | RuntimeException exception) {
                    sprites.clear();
                }
            }
        }
        return new SimpleSpriteSet(sprites);
    }

    private static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0
                ? ResourceLocation.fromNamespaceAndPath("minecraft", id)
                : ResourceLocation.fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public TextureAtlasSprite get(int age, int lifetime) {
        // Lifetime is floored at 1 and the index is clamped to the last sprite, so age 30 with
        // lifetime 20 over 3 sprites gives 30 * 2 / 20 = 3, which is clamped to 2; the game's
        // sprite set divides by the lifetime with neither guard.
        int index = age * (this.sprites.size() - 1) / Math.max(1, lifetime);
        return this.sprites.get(Math.max(0, Math.min(this.sprites.size() - 1, index)));
    }

    @Override
    public TextureAtlasSprite get(RandomSource random) {
        return this.sprites.get(random.nextInt(this.sprites.size()));
    }
}
