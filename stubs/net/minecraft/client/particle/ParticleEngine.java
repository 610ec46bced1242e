// Stand-in for the Minecraft/Forge type net.minecraft.client.particle.ParticleEngine, written from StageBox's calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

// Providers registered per particle type; live particles tick and are dropped once removed. Nothing is drawn.
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ResourceManager resourceManager = new ClasspathResourceManager();
    private Function<ParticleType<?>, ResourceLocation> particleIds = type -> null;

    public ParticleEngine() {
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        this.providers.put(type, registration.create(SimpleSpriteSet.load(this.resourceManager, this.particleIds.apply(type))));
    }

    // Makes the particle with the type's provider and adds it; null when there is no provider or no client level.
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) this.providers.get(options.getType());
        ClientLevel level = Minecraft.getInstance().level;
        if (provider == null || level == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, level, x, y, z, dx, dy, dz);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    public void add(Particle particle) {
        this.particles.add(particle);
    }

    public void tick() { // host:
        for (Particle particle : new ArrayList<>(this.particles)) {
            particle.tick();
        }
        this.particles.removeIf(particle -> !particle.isAlive());
    }

    public List<Particle> getParticles() { // host: live particles
        return Collections.unmodifiableList(this.particles);
    }

    public void clearParticles() { // host:
        this.particles.clear();
    }

    public boolean hasProvider(ParticleType<?> type) { // host:
        return this.providers.containsKey(type);
    }

    // host: where sprite set json files are read, and the registry id of a particle type (for particles/<name>.json).
    public void setSpriteSources(ResourceManager resourceManager, Function<ParticleType<?>, ResourceLocation> particleIds) {
        this.resourceManager = resourceManager;
        this.particleIds = particleIds;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
