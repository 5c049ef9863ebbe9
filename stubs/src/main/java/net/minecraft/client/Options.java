// Stand-in for Minecraft's Options (not served by any registry): the client's settings and key mappings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32, "key.categories.movement");
    /** Every mapping the game and the mods registered. */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUp, keyJump));
    public int renderDistance = 8;
    public double fov = 70;
    public boolean hideGui;

    public void addKeyMapping(KeyMapping k) { keyMappings.add(k); }

    public int getEffectiveRenderDistance() { return renderDistance; }
}
