/*
 * Declares the mod's key mappings as constants, each pairing a translation key with a default key
 * and all sharing one category. Six start bound to a letter key and four start unbound.
 */
package dev.welvezo.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class Keys {
    public static final String CATEGORY = "key.categories.welvezo2";

    public static final KeyMapping EXPORT = new KeyMapping(
            "key.welvezo2.export", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);

    public static final KeyMapping RECORD = new KeyMapping(
            "key.welvezo2.record", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, CATEGORY);

    public static final KeyMapping WORLD = new KeyMapping(
            "key.welvezo2.world", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, CATEGORY);

    /**
     * The constructor without an input type uses KEYSYM, so O behaves like the other keyboard
     * bindings.
     */
    public static final KeyMapping MAPA = new KeyMapping(
            "key.welvezo2.mapa", GLFW.GLFW_KEY_O, CATEGORY);

    public static final KeyMapping MOVE = new KeyMapping(
            "key.welvezo2.move", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, CATEGORY);

    /** Sin tecla asignada por defecto. */
    public static final KeyMapping EXPORTAR_MUNDO = new KeyMapping(
            "key.welvezo2.exportar_mundo", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    /**
     * Like EXPORTAR_MUNDO, this binding and the next two start unbound until the player assigns a
     * key in the controls screen.
     */
    public static final KeyMapping EXPORTAR_MUNDO_MOB = new KeyMapping(
            "key.welvezo2.exportar_mundo_mob", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping EXPORTAR_JUGADOR = new KeyMapping(
            "key.welvezo2.exportar_jugador", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    public static final KeyMapping GRABAR_MUNDO = new KeyMapping(
            "key.welvezo2.grabar_mundo", InputConstants.Type.KEYSYM, InputConstants.UNKNOWN.getValue(), CATEGORY);
    /**
     * Unlike the unbound export and record mappings above, replay starts on K.
     */
    public static final KeyMapping REPLAY = new KeyMapping(
            "key.welvezo2.replay", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, CATEGORY);

    private Keys() {}
}
