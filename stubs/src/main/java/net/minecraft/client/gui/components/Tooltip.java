// Stand-in for Minecraft's Tooltip (not served by any registry): a text box, wrapped to 170 px, drawn beside the mouse.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) { this.message = message; }

    public static Tooltip create(Component message) { return new Tooltip(message); }

    /** Its lines: the text's own line breaks, then words wrapped at 170 px. */
    private List<String> lines(Font font) {
        List<String> out = new ArrayList<>();
        // Only the plain text is kept, so styles are dropped, unlike Minecraft, whose tooltip
        // lines keep the message's colours and formatting.
        for (String par : message.getString().split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : par.split(" ")) {
                if (line.length() > 0 && font.width(line + " " + word) > 170) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            out.add(line.toString());
        }
        return out;
    }

    public void render(GuiGraphics g, Font font, int mx, int my) {
        List<String> lines = lines(font);
        int w = 0, h = lines.size() * 10 - 2;
        for (String l : lines) w = Math.max(w, font.width(l));
        int x = mx + 12, y = my - 12;
        if (x + w + 4 > g.guiWidth()) x = Math.max(4, mx - 16 - w);
        y = Math.max(4, Math.min(y, g.guiHeight() - h - 4));
        g.fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        g.renderOutline(x - 3, y - 3, w + 6, h + 6, 0xFF5000FF);
        for (int i = 0; i < lines.size(); i++) g.drawString(font, lines.get(i), x, y + i * 10, 0xFFFFFF);
    }
}
