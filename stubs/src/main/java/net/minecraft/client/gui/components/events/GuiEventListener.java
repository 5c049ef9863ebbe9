// Stand-in for Minecraft's GuiEventListener (not served by any registry): receives the mouse; true = handled.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mx, double my, int button) { return false; }

    default boolean mouseDragged(double mx, double my, int button, double dx, double dy) { return false; }

    default boolean mouseReleased(double mx, double my, int button) { return false; }

    default boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) { return false; }

    default boolean isMouseOver(double mx, double my) { return false; }
}
