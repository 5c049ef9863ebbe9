// Stand-in for Minecraft's Font (not served by any registry): measures and draws text with java.awt's DejaVu Sans.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class Font {
    private static final int SIZE = 10, BASELINE = 8;
    private static final java.awt.Font[] AWT = new java.awt.Font[4]; // plain, bold, italic, bold italic
    private static final FontMetrics[] METRICS = new FontMetrics[4];
    public final int lineHeight = 9;

    static {
        System.setProperty("java.awt.headless", "true"); // no window: never reach for an X display
        Graphics2D g = hints(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics());
        for (int i = 0; i < 4; i++) METRICS[i] = g.getFontMetrics(AWT[i] = new java.awt.Font("DejaVu Sans", i, SIZE));
    }

    static Graphics2D hints(Graphics2D g) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    private static int style(Style s) { return (s.isBold() ? 1 : 0) | (s.isItalic() ? 2 : 0); }

    public int width(String s) { return METRICS[0].stringWidth(s); }

    public int width(Component c) {
        int[] w = {0};
        c.visit(Style.EMPTY, (s, t) -> w[0] += METRICS[style(s)].stringWidth(t));
        return w[0];
    }

    /** Draws {@code c} with its top-left at x,y; segments without a colour of their own take {@code argb}
     * (alpha 0 = opaque). The shadow is the colour at a quarter, one pixel down-right. Returns the end x. */
    int draw(Graphics2D g, Component c, int x, int y, int argb, boolean shadow) {
        int a = argb >>> 24 == 0 ? 0xFF000000 : argb & 0xFF000000;
        int[] pos = {x};
        c.visit(Style.EMPTY, (s, t) -> {
            int rgb = s.getColor() != null ? s.getColor() : argb & 0xFFFFFF, w = METRICS[style(s)].stringWidth(t);
            g.setFont(AWT[style(s)]);
            for (int k = shadow ? 1 : 0; k >= 0; k--) {
                g.setColor(new Color(a | (k == 1 ? (rgb & 0xFCFCFC) >> 2 : rgb), true));
                g.drawString(t, pos[0] + k, y + BASELINE + k);
                if (s.isUnderlined()) g.fillRect(pos[0] + k, y + BASELINE + 1 + k, w, 1);
            }
            pos[0] += w;
        });
        return pos[0];
    }
}
