/*
 * Loads the animated DJ controller mesh on each client resource reload. `prepare` reads a JSON
 * description and a binary blob, then decodes them together. `apply` publishes the result, and
 * callers read it through `current()`. The volatile field means readers see either the previous
 * model or the new one. A missing file, an I/O error or any runtime failure during parsing or
 * decoding yields the empty model instead of aborting the reload.
 */
package com.example.stagebox.client.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

public final class DjControllerAnimatedModelReloadListener
        extends SimplePreparableReloadListener<DjControllerAnimatedModel> {
    public static final DjControllerAnimatedModelReloadListener INSTANCE =
            new DjControllerAnimatedModelReloadListener();

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation MODEL_JSON = ResourceLocation.fromNamespaceAndPath(
            "stagebox",
            "models/dj/dj_controller.mesh.json"
    );
    private static final ResourceLocation MODEL_BINARY = ResourceLocation.fromNamespaceAndPath(
            "stagebox",
            "models/dj/dj_controller.mesh.bin"
    );

    /**
     * Starts as the empty model, so `current()` has a non-null value before the first reload
     * completes.
     */
    private static volatile DjControllerAnimatedModel current = DjControllerAnimatedModel.empty();

    private DjControllerAnimatedModelReloadListener() {
    }

    public static DjControllerAnimatedModel current() {
        return current;
    }

    @Override
    protected DjControllerAnimatedModel prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        profiler.push("stagebox_dj_animated_model");
        try {
            // Both files are required, and `orElseThrow` turns a missing one into an `IOException`
            // that the catch below handles, so a pack lacking either file gives the empty model.
            Resource jsonResource = resourceManager.getResource(MODEL_JSON)
                    .orElseThrow(() -> new IOException("Missing " + MODEL_JSON));
            Resource binaryResource = resourceManager.getResource(MODEL_BINARY)
                    .orElseThrow(() -> new IOException("Missing " + MODEL_BINARY));

            JsonObject json;
            try (InputStream input = jsonResource.open();
                 Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                // `getAsJsonObject` throws an unchecked exception when the top-level JSON is not
                // an object, and that too falls into the catch below.
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }

            byte[] binary;
            try (InputStream input = binaryResource.open()) {
                binary = input.readAllBytes();
            }

            return DjControllerAnimatedModel.decode(json, binary);
        } catch (IOException | RuntimeException exception) {
            LOGGER.error("Failed to load StageBox animated DJ model", exception);
            return DjControllerAnimatedModel.empty();
        } finally {
            // Pops in `finally`, so the profiler section is closed on both the success and failure
            // paths.
            profiler.pop();
        }
    }

    @Override
    protected void apply(DjControllerAnimatedModel prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        // Empty results are published as well, so a failed reload replaces the previously loaded
        // model rather than keeping it.
        current = prepared;
        if (!prepared.isEmpty()) {
            LOGGER.info("Loaded StageBox animated DJ platter/EQ model cache");
        }
    }
}
