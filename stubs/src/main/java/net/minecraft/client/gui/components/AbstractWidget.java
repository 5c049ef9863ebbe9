// Stand-in for Minecraft's AbstractWidget (not served by any registry): a rectangle with a message that draws as a button and takes left clicks.
package net.minecraft.client.gui.components;

import java.time.Duration;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener {
    protected int x, y, width, height;
    private Component message;
    public boolean active = true, visible = true;
    private Tooltip tooltip;
    private long tooltipDelay, hoverStart = -1;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public Component getMessage() { return message; }

    public void setMessage(Component m) { message = m; }

    public void setTooltip(Tooltip t) { tooltip = t; }

    public void setTooltipDelay(Duration d) { tooltipDelay = d.toMillis(); }

    private boolean within(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    @Override public boolean isMouseOver(double mx, double my) { return active && visible && within(mx, my); }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        if (!visible) return;
        renderWidget(g, mx, my, partialTick);
        // The tooltip shows once the mouse has stayed over the widget for the delay.
        long now = Util.getMillis();
        if (!within(mx, my)) hoverStart = -1;
        else if (hoverStart < 0) hoverStart = now;
        if (tooltip != null && hoverStart >= 0 && now - hoverStart >= tooltipDelay)
            g.setTooltipForNextRenderPass(() -> tooltip.render(g, Minecraft.getInstance().font, mx, my));
    }

    /** A raised grey box (lighter under the mouse, dark when inactive) with the message centred. */
    protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        boolean hot = active && within(mx, my);
        g.fill(x, y, x + width, y + height, hot ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, !active ? 0xFF2C2C2C : hot ? 0xFF7C86A8 : 0xFF6A6A6A);
        g.fill(x + 1, y + height - 2, x + width - 1, y + height - 1, 0x40000000);
        renderMessage(g);
    }

    protected void renderMessage(GuiGraphics g) {
        var font = Minecraft.getInstance().font;
        // A message too wide for the widget is cut off by the scissor, unlike Minecraft, which
        // scrolls a message that doesn't fit back and forth.
        g.enableScissor(x + 2, y, x + width - 2, y + height);
        g.drawCenteredString(font, message, x + width / 2, y + (height - 8) / 2, active ? 0xFFFFFF : 0xA0A0A0);
        g.disableScissor();
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0 || !isMouseOver(mx, my)) return false;
        // No click sound plays here, unlike Minecraft, where a click on the widget plays the
        // button sound before onClick.
        onClick(mx, my);
        return true;
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return false;
        onDrag(mx, my, dx, dy);
        return true;
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        if (button != 0) return false;
        onRelease(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {}

    protected void onDrag(double mx, double my, double dx, double dy) {}

    public void onRelease(double mx, double my) {}
}
