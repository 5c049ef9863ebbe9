// Stand-in for Minecraft's GameRenderer (not served by any registry): the frame's camera and field of view.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public Camera getMainCamera() { return mainCamera; }

    /** The vertical field of view in degrees (private in the game; the mod's access transformer opens it). */
    public double getFov(Camera camera, float partial, boolean useFovSetting) {
        // Camera and partial are ignored, unlike the game.
        return useFovSetting ? minecraft.options.fov : 70.0;
    }
}
