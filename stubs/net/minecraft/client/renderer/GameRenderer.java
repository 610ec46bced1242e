// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.GameRenderer, written from StageBox's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
