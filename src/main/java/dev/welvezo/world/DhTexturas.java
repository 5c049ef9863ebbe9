package dev.welvezo.world;

import dev.welvezo.WelveZo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.imageio.ImageIO;

final class DhTexturas {

    static final int CASILLA = 16;
    static final int POR_FILA = 256;

    private DhTexturas() {}

    record Atlas(byte[] png, int ancho, int alto) {}

    /**
     * El atlas de bloques de Distant Horizons en PNG, o null si no se puede armar. Cada casilla
     * de 16x16 va en la grilla segun su id, {@link #POR_FILA} casillas por fila.
     */
    static Atlas png() {
        try {
            Class<?> c = Class.forName(
                "com.seibel.distanthorizons.core.dataObjects.render.textures.BlockTextureRegistry");
            Object reg = c.getField("INSTANCE").get(null);
            Field f = c.getDeclaredField("tilePixelsById");
            f.setAccessible(true);
            // The loop works on a copy of the registry list, so changes to that list while the
            // image is built do not reach it.
            var casillas = new ArrayList<>((ArrayList<?>) f.get(reg));
            // With one tile or none no atlas is built, and callers get null just as they do when
            // building fails.
            if (casillas.size() <= 1) return null;
            // Ceiling division: 300 tiles make 2 rows, so the image is 4096x32 px.
            int filas = (casillas.size() + POR_FILA - 1) / POR_FILA;
            var img = new BufferedImage(POR_FILA * CASILLA, filas * CASILLA, BufferedImage.TYPE_INT_ARGB);
            for (int id = 0; id < casillas.size(); id++) {
                byte[] px = (byte[]) casillas.get(id);
                // A missing or short tile (under 16*16*4 = 1024 bytes) is skipped and its cell
                // stays transparent.
                if (px == null || px.length < CASILLA * CASILLA * 4) continue;
                // Id 300 lands in column 44 of row 1, at pixel (704, 16).
                int ox = (id % POR_FILA) * CASILLA;
                int oy = (id / POR_FILA) * CASILLA;
                for (int y = 0; y < CASILLA; y++) {
                    for (int x = 0; x < CASILLA; x++) {
                        // los pixeles vienen en RGBA
                        int i = (y * CASILLA + x) * 4;
                        // Byte 3 (alpha) moves to the top byte to turn RGBA into ARGB.
                        int argb = (px[i + 3] & 0xFF) << 24 | (px[i] & 0xFF) << 16
                                 | (px[i + 1] & 0xFF) << 8 | (px[i + 2] & 0xFF);
                        img.setRGB(ox + x, oy + y, argb);
                    }
                }
            }
            var bo = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bo);
            WelveZo.LOG.info("DH: atlas de texturas con {} casillas ({}x{} px)",
                casillas.size(), img.getWidth(), img.getHeight());
            return new Atlas(bo.toByteArray(), img.getWidth(), img.getHeight());
        } catch (Throwable t) {
            WelveZo.LOG.info("DH: sin atlas de texturas ({})", t.toString());
            return null;
        }
    }

    /**
     * U/V de una esquina de cubo, derivada de su posicion. Cada cara usa dos coordenadas del
     * cubo unitario, elegidas segun la normal.
     */
    static float[] caraUv(int normal, float x, float y, float z) {
        return switch (normal) {
            case 0 -> new float[] {x, 1f - z};
            case 1 -> new float[] {x, z};
            case 2 -> new float[] {1f - x, 1f - y};
            case 3 -> new float[] {x, 1f - y};
            case 4 -> new float[] {z, 1f - y};
            default -> new float[] {1f - z, 1f - y};
        };
    }
}
