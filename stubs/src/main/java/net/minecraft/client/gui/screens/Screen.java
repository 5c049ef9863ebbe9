// Stand-in for Minecraft's Screen (not served by any registry): a full-window GUI with widgets that get the mouse.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { this.title = title; }

    /** Called when the screen is shown (and on resize): sets the fields and rebuilds the widgets. */
    public final void init(Minecraft mc, int width, int height) {
        minecraft = mc;
        font = mc.font;
        this.width = width;
        this.height = height;
        children.clear();
        renderables.clear();
        focused = null;
        init();
    }

    protected void init() {}

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T w) {
        children.add(w);
        renderables.add(w);
        return w;
    }

    public void render(GuiGraphics g, int mx, int my, float partialTick) {
        renderBackground(g, mx, my, partialTick);
        for (Renderable r : renderables) r.render(g, mx, my, partialTick);
    }

    /** render, then the tooltip a widget asked for, on top. */
    public void renderWithTooltip(GuiGraphics g, int mx, int my, float partialTick) {
        render(g, mx, my, partialTick);
        g.renderDeferredTooltip();
    }

    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0xB0101018);
    }

    public void onClose() { minecraft.setScreen(null); }

    /** Called when the screen stops being shown. */
    public void removed() {}

    public boolean isPauseScreen() { return true; }

    public boolean shouldCloseOnEsc() { return true; }

    /** Escape (256) closes the screen when it allows it. */
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (key != 256 || !shouldCloseOnEsc()) return false;
        onClose();
        return true;
    }

    // The widget that takes a click gets focus and, for the left button, the drag and the release.
    @Override public boolean mouseClicked(double mx, double my, int button) {
        for (GuiEventListener c : children) {
            if (c.mouseClicked(mx, my, button)) {
                focused = c;
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.mouseDragged(mx, my, button, dx, dy);
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        boolean d = dragging && button == 0;
        if (button == 0) dragging = false;
        return d && focused != null && focused.mouseReleased(mx, my, button);
    }

    @Override public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        for (GuiEventListener c : children) if (c.isMouseOver(mx, my) && c.mouseScrolled(mx, my, scrollX, scrollY)) return true;
        return false;
    }
}
