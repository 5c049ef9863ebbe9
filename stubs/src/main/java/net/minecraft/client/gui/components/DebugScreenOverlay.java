// Stand-in for Minecraft's DebugScreenOverlay (not served by any registry): the F3 screen, never shown here.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    public boolean showDebugScreen() { return false; }
}
