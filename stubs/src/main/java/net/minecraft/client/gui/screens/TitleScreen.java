// Stand-in for Minecraft's TitleScreen (not served by any registry): the screen shown before a world is opened.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Minecraft")); }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        g.fill(0, 0, width, height, 0xFF1E2A3A);
        g.drawCenteredString(font, title, width / 2, height / 4, 0xFFFFFF);
        g.drawString(font, "Minecraft 1.21.1 (stand-in host)", 2, height - 10, 0xA0A0A0);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
