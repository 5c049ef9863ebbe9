/*
 * Reads the zone on the client from the loaded world and smooths it, so the shown zone changes
 * only after repeated agreement. It draws the zone with biome and reading data on the HUD.
 * Registro registers the L key on the mod bus. Juego's tick handler toggles the HUD and, every
 * fifth tick, reads ZonaDetector.leer at the subject's eye position and passes the zone to
 * actualizar, while its render handler draws the latest values. The static fields are shared by
 * both handlers, and zona and lectura expose the stable zone and the last reading to other code.
 */
package dev.welvezo.zona;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Lector de zona en el cliente: lee el mundo sincronizado, no lo genera. Con la camara de replaymod
 * lee la zona del jugador mas cercano a ella.
 */
public final class ZonaCliente {

    /** Tecla {@code L}: muestra u oculta el HUD de zona. */
    public static final KeyMapping HUD = new KeyMapping("key.welvezo2.zona",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, "key.categories.welvezo2");

    /**
     * Last raw reading, cleared to null whenever there is no client level.
     */
    private static ZonaDetector.Lectura ultima;
    /**
     * Zone shown and returned by zona(); changed only through actualizar.
     */
    private static ZonaDetector.Zona estable;
    /**
     * Differing zone currently being counted toward a switch, with repeticiones as its run length.
     */
    private static ZonaDetector.Zona candidata;
    private static int repeticiones;
    /**
     * Counts in-world ticks only, because it is incremented after the level check.
     */
    private static int ticks;
    private static boolean hud = true;

    private ZonaCliente() {}

    public static ZonaDetector.Zona zona() {
        return estable;
    }

    public static ZonaDetector.Lectura lectura() {
        return ultima;
    }

    /** A quien se lee la zona: el jugador local, o el jugador mas cercano a la camara de replaymod. */
    public static Entity sujeto(Minecraft mc) {
        Entity cam = mc.getCameraEntity();
        // The replay camera is recognised only by a class name that contains "replaymod".
        if (cam != null && cam.getClass().getName().contains("replaymod")) {
            Player cerca = null;
            double mejor = Double.MAX_VALUE;
            for (Player p : mc.level.players()) {
                // Skips the camera itself and other replay entities; squared distance is enough to
                // compare distances.
                if (p == cam || p.getClass().getName().contains("replaymod")) continue;
                double d = p.distanceToSqr(cam);
                if (d < mejor) {
                    mejor = d;
                    cerca = p;
                }
            }
            // With no other player in the level, the camera itself is read.
            return cerca != null ? cerca : cam;
        }
        // May be null, which the tick handler checks before reading.
        return mc.player;
    }

    @EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        @SubscribeEvent
        public static void teclas(RegisterKeyMappingsEvent e) {
            e.register(HUD);
        }
    }

    @EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
    public static final class Juego {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            Minecraft mc = Minecraft.getInstance();
            while (HUD.consumeClick()) hud = !hud;
            // Clearing estable means the first reading in the next world is adopted at once.
            if (mc.level == null) {
                ultima = null;
                estable = null;
                return;
            }
            // leer la zona cada cinco ticks
            if (++ticks % 5 != 0) return;
            Entity s = sujeto(mc);
            if (s == null) return;
            ultima = ZonaDetector.leer(mc.level, s.getEyePosition());
            actualizar(ultima.zona());
        }

        /** Pinta la zona, el bioma y los datos de la ultima lectura en la esquina superior izquierda. */
        @SubscribeEvent
        public static void hud(RenderGuiEvent.Post e) {
            Minecraft mc = Minecraft.getInstance();
            // Nothing is drawn when toggled off, before the first reading, with the GUI hidden, or
            // while the debug screen is open.
            if (!hud || ultima == null || mc.options.hideGui || mc.getDebugOverlay().showDebugScreen()) return;
            GuiGraphics g = e.getGuiGraphics();
            ZonaDetector.Lectura l = ultima;
            // Falls back to the raw zone only while estable is null; color(null) then gives white.
            String z = (estable != null ? estable : l.zona()).nombre;
            g.drawString(mc.font, "Zona: " + z, 4, 4, color(estable), true);
            g.drawString(mc.font, l.bioma() + " (" + l.tipoBioma() + ")", 4, 14, 0xCCCCCC, true);
            g.drawString(mc.font,
                    "luz cielo " + l.luzCielo()
                    + " · prof " + l.profundidad()
                    + " · techo " + l.techo()
                    + " · abierto " + Math.round(l.apertura() * 100) + "%",
                    4, 24, 0x999999, true);
        }
    }

    /** Tres lecturas seguidas antes de cambiar la zona estable. */
    static void actualizar(ZonaDetector.Zona z) {
        // With no stable zone yet, the first reading is taken at once, without confirmation.
        if (estable == null) {
            estable = z;
            return;
        }
        // A reading that matches the stable zone drops any pending candidate.
        if (z == estable) {
            candidata = null;
            repeticiones = 0;
            return;
        }
        // Example: stable CUEVA, then readings SUPERFICIE x3 give repeticiones 1, 2, 3, and the
        // third switches; sampled every 5 ticks, that takes about 10 ticks after the first. Any
        // other zone in between restarts the count at 1.
        if (z == candidata) {
            if (++repeticiones >= 3) {
                estable = z;
                candidata = null;
                repeticiones = 0;
            }
        } else {
            candidata = z;
            repeticiones = 1;
        }
    }

    /**
     * White for null and for OTRA_DIMENSION; the switch expression covers all eight listed zones.
     */
    private static int color(ZonaDetector.Zona z) {
        if (z == null) return 0xFFFFFF;
        return switch (z) {
            case SUPERFICIE -> 0x7CFC00;
            case CIELO -> 0x87CEEB;
            case SUBMARINO -> 0x3399FF;
            case CUEVA -> 0xC0A060;
            case CUEVA_PROFUNDA -> 0x806040;
            case INFIERNO -> 0xFF4020;
            case END -> 0xD0A0FF;
            case OTRA_DIMENSION -> 0xFFFFFF;
        };
    }
}
