package dev.welvezo.move;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * Cómo se suaviza cada tipo de entidad: pasos de interpolación, si es viva,
 * si vuela y qué variante de animación lleva.
 */
public record Perfil(int pasosLerp, boolean viva, boolean incluyeAltura, int variante) {

    /** Sin variante. */
    public static final int VAR_NORMAL = 0;
    /** Camello. */
    public static final int VAR_CAMELLO = 1;
    /** Rana. */
    public static final int VAR_RANA = 2;

    /**
     * Returned for a null entity: no interpolation, not alive.
     */
    public static final Perfil DESCONOCIDO = new Perfil(0, false, false, VAR_NORMAL);

    /** Deduce el perfil de un ejemplar de la entidad. */
    public static Perfil de(Entity e) {
        if (e == null) {
            return DESCONOCIDO;
        }
        int pasos;
        // Boat and AbstractMinecart are checked before LivingEntity, so their step counts take
        // precedence.
        if (e instanceof Boat) {
            pasos = 10;
        } else if (e instanceof AbstractMinecart) {
            pasos = 5;
        } else if (e instanceof Painting) {
            pasos = 0;
        } else if (e instanceof LivingEntity) {
            pasos = 3;
        } else {
            // Sin interpolación propia.
            pasos = 0;
        }

        boolean viva = e instanceof LivingEntity;
        // Height is included only for FlyingAnimal instances.
        boolean altura = e instanceof FlyingAnimal;

        // La variante se elige por el nombre de la clase.
        int variante = VAR_NORMAL;
        String clase = e.getClass().getName();
        // This matches only on the simple class name in any package. A subclass with a different
        // name gets VAR_NORMAL.
        if (clase.endsWith(".Camel")) {
            variante = VAR_CAMELLO;
        } else if (clase.endsWith(".Frog")) {
            variante = VAR_RANA;
        }

        return new Perfil(pasos, viva, altura, variante);
    }
}
