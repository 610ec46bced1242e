// Stand-in for the Minecraft/Forge type net.minecraft.server.packs.resources.ClasspathResourceManager, written from StageBox's calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

// host: serves assets/<namespace>/<path> from the classpath (the mod's resources).
public class ClasspathResourceManager implements ResourceManager {
    private final ClassLoader classLoader;

    public ClasspathResourceManager() {
        this(ClasspathResourceManager.class.getClassLoader());
    }

    public ClasspathResourceManager(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        URL url = this.classLoader.getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource("classpath", url::openStream));
    }
}
