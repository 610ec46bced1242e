// Stand-in for the Minecraft/Forge type net.minecraft.client.Minecraft, written from StageBox's calls.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public LocalPlayer player;
    public Entity cameraEntity;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine;
    private final SoundManager soundManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ProfilerFiller profiler = ProfilerFiller.EMPTY;
    private final Map<ResourceLocation, Map<ResourceLocation, TextureAtlasSprite>> atlases = new HashMap<>();
    public ClientPacketListener connection = new ClientPacketListener(); // host: null when not connected
    public int guiWidth = 854; // host: scaled window size given to Screen.init
    public int guiHeight = 480; // host

    private Minecraft() {
        instance = this;
        this.particleEngine = new ParticleEngine();
        this.soundManager = new SoundManager();
    }

    /**
     * Unlike the real Minecraft.getInstance, which only returns the instance built at game start,
     * the first call here builds the instance.
     */
    public static Minecraft getInstance() {
        if (instance == null) {
            new Minecraft();
        }
        return instance;
    }

    public void setScreen(Screen newScreen) {
        Screen old = this.screen;
        if (old != null && old != newScreen) {
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, guiWidth, guiHeight);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        // Any atlas and sprite id gives a sprite, made on first request and reused after that,
        // whereas a real atlas gives its missing-texture sprite for ids it has not stitched.
        Map<ResourceLocation, TextureAtlasSprite> sprites = atlases.computeIfAbsent(atlas, a -> new HashMap<>());
        return id -> sprites.computeIfAbsent(id, TextureAtlasSprite::new);
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ProfilerFiller getProfiler() {
        return profiler;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }
}
