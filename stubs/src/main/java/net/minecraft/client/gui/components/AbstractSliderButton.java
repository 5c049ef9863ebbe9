// Stand-in for Minecraft's AbstractSliderButton (not served by any registry): a 0..1 value set by clicking or dragging across the widget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    private static final int HANDLE = 8;
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** A sunken track with a raised handle at the value, the message over both. */
    @Override protected void renderWidget(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.fill(x + 1, y + 1, x + width - 1, y + height - 1, active ? 0xFF3A3A3A : 0xFF262626);
        int hx = x + (int) (value * (width - HANDLE));
        boolean hot = active && isMouseOver(mx, my);
        g.fill(hx, y, hx + HANDLE, y + height, hot ? 0xFFFFFFFF : 0xFF000000);
        g.fill(hx + 1, y + 1, hx + HANDLE - 1, y + height - 1, hot ? 0xFFC8C8D8 : 0xFF9A9A9A);
        renderMessage(g);
    }

    @Override public void onClick(double mx, double my) { setValueFromMouse(mx); }

    @Override protected void onDrag(double mx, double my, double dx, double dy) { setValueFromMouse(mx); }

    private void setValueFromMouse(double mx) {
        double old = value;
        value = Math.max(0, Math.min(1, (mx - (x + HANDLE / 2.0)) / (width - HANDLE)));
        if (value != old) applyValue();
        updateMessage();
    }
}
