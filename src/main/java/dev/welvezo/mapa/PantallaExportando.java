/*
 * Shows the batch export's progress while the game stays paused: each frame it reads the stage,
 * the detail text, the progress fraction and any error from the same export object. Esc cannot
 * close it.
 */
package dev.welvezo.mapa;

import dev.welvezo.world.ExportPorLotes;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * La espera del export: la etapa, su detalle y una barra de avance, o el error si fallo.
 * Pausa el juego y no se cierra con Esc.
 */
public final class PantallaExportando extends Screen {

    private final ExportPorLotes lotes;

    public PantallaExportando(ExportPorLotes lotes) {
        super(Component.literal("WelveZo 2: exportando la escena"));
        this.lotes = lotes;
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        renderBackground(g, mx, my, partial);
        int cx = width / 2, y = height / 2 - 30;
        g.drawCenteredString(font, title, cx, y, 0xFFFFFF);

        ExportPorLotes.Etapa e = lotes.etapa();
        int paso = e.ordinal();
        // The last stage is left out of the count, and Math.min keeps it showing as the final
        // step, e.g. 5 stages gives total 4, and ordinals 3 and 4 both read "Etapa 4 de 4".
        int total = ExportPorLotes.Etapa.values().length - 1; // la ultima etapa no se cuenta
        String linea = "Etapa " + Math.min(paso + 1, total) + " de " + total + ": " + e.texto;
        String detalle = lotes.detalle();
        if (!detalle.isEmpty()) linea += " (" + detalle + ")";
        g.drawCenteredString(font, linea, cx, y + 20, 0xE0E0E0);

        // Bar up to 300 px, narrowed to keep 30 px margins on small windows.
        int ancho = Math.min(300, width - 60);
        int x0 = cx - ancho / 2, barraY = y + 40;
        g.fill(x0 - 1, barraY - 1, x0 + ancho + 1, barraY + 11, 0xFF303030);
        // Progress is clamped to 0..1 before scaling, e.g. 0.5 on a 300 px bar fills 150 px.
        g.fill(x0, barraY, x0 + (int) (ancho * Math.max(0, Math.min(1, lotes.avance()))),
                barraY + 10, 0xFF55AAFF);

        if (lotes.error() != null) {
            g.drawCenteredString(font, "Fallo: " + lotes.error().getMessage(), cx, barraY + 24, 0xFF6060);
        } else {
            g.drawCenteredString(font, "No cierres el juego", cx, barraY + 24, 0x909090);
        }
    }
}
