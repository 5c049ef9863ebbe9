// Stand-in for Minecraft's GuiGraphics (not served by any registry): fills, outlines, textures and text drawn into the main RenderTarget's image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import java.awt.Graphics2D;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final Minecraft mc;
    private final int w, h;
    private final int[] px;
    private final Graphics2D g2;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private Runnable tooltip;

    public GuiGraphics(Minecraft mc) {
        this.mc = mc;
        RenderTarget t = mc.getMainRenderTarget();
        w = t.width;
        h = t.height;
        px = t.pixels();
        g2 = Font.hints(t.image.createGraphics());
    }

    /**
     * Width of the main render target in pixels, with no GUI scale applied, unlike Minecraft,
     * where this is the window width divided by the GUI scale; guiHeight does the same for the
     * height.
     */
    public int guiWidth() { return w; }

    public int guiHeight() { return h; }

    /** The rectangle x0,y0..x1,y1 clipped to the window and the scissor, as {x0,y0,x1,y1}. */
    private int[] clip(int x0, int y0, int x1, int y1) {
        int[] s = scissors.isEmpty() ? new int[]{0, 0, w, h} : scissors.peek();
        return new int[]{Math.max(x0, s[0]), Math.max(y0, s[1]), Math.min(x1, s[2]), Math.min(y1, s[3])};
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        int[] c = clip(x0, y0, x1, y1);
        scissors.push(c);
        g2.setClip(c[0], c[1], Math.max(0, c[2] - c[0]), Math.max(0, c[3] - c[1]));
    }

    public void disableScissor() {
        // An unmatched call throws NoSuchElementException from the empty deque, where Minecraft
        // throws IllegalStateException for a scissor stack underflow.
        scissors.pop();
        int[] c = clip(0, 0, w, h);
        g2.setClip(c[0], c[1], Math.max(0, c[2] - c[0]), Math.max(0, c[3] - c[1]));
    }

    /** Source-over blending of a non-premultiplied ARGB colour on pixel i. */
    private void blend(int i, int src) {
        int a = src >>> 24;
        if (a == 255) { px[i] = src; return; }
        if (a == 0) return;
        int d = px[i];
        if (d >>> 24 == 255) { // opaque below, the usual case
            px[i] = 0xFF000000 | mix(src >> 16, d >> 16, a) << 16 | mix(src >> 8, d >> 8, a) << 8 | mix(src, d, a);
            return;
        }
        int da = (d >>> 24) * (255 - a) / 255, oa = a + da, out = oa << 24;
        for (int sh = 0; sh < 24; sh += 8) out |= ((src >> sh & 255) * a + (d >> sh & 255) * da) / oa << sh;
        px[i] = out;
    }

    /** (s*a + d*(255-a)) / 255 of the low bytes; x*0x8081>>>23 is x/255 for x <= 65025. */
    private static int mix(int s, int d, int a) { return ((s & 255) * a + (d & 255) * (255 - a)) * 0x8081 >>> 23; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        int[] c = clip(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        for (int y = c[1]; y < c[3]; y++) for (int x = c[0]; x < c[2]; x++) blend(y * w + x, argb);
    }

    public void renderOutline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    /** Draws the texture region u,v (uWidth x vHeight, in a texWidth x texHeight texture) scaled to width x height at x,y. */
    public void blit(ResourceLocation tex, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int texWidth, int texHeight) {
        RenderSystem.bindTexture(mc.getTextureManager().getTexture(tex).getId());
        NativeImage img = RenderSystem.boundImage();
        if (img == null || width <= 0 || height <= 0) return;
        float sx = (float) img.getWidth() / texWidth, sy = (float) img.getHeight() / texHeight;
        int[] c = clip(x, y, x + width, y + height);
        for (int py = c[1]; py < c[3]; py++) {
            int iy = Math.min(img.getHeight() - 1, Math.max(0, (int) ((v + (py - y + 0.5f) * vHeight / height) * sy)));
            for (int qx = c[0]; qx < c[2]; qx++) {
                int ix = Math.min(img.getWidth() - 1, Math.max(0, (int) ((u + (qx - x + 0.5f) * uWidth / width) * sx)));
                blend(py * w + qx, NativeImage.swapRB(img.getPixelRGBA(ix, iy)));
            }
        }
    }

    public int drawString(Font font, String s, int x, int y, int color) { return drawString(font, s, x, y, color, true); }

    public int drawString(Font font, String s, int x, int y, int color, boolean shadow) {
        return drawString(font, Component.literal(s), x, y, color, shadow);
    }

    public int drawString(Font font, Component c, int x, int y, int color) { return drawString(font, c, x, y, color, true); }

    public int drawString(Font font, Component c, int x, int y, int color, boolean shadow) {
        return font.draw(g2, c, x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String s, int cx, int y, int color) {
        drawString(font, s, cx - font.width(s) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component c, int cx, int y, int color) {
        drawString(font, c, cx - font.width(c) / 2, y, color);
    }

    /** Keeps a tooltip to draw on top of everything, after the screen (see Screen.renderWithTooltip). */
    public void setTooltipForNextRenderPass(Runnable draw) { tooltip = draw; }

    public void renderDeferredTooltip() {
        if (tooltip != null) tooltip.run();
        tooltip = null;
    }
}
