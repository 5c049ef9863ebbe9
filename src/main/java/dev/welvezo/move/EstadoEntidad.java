package dev.welvezo.move;

import java.util.UUID;

import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.phys.Vec3;

/**
 * El estado de una entidad: la pose con la que se dibuja, la interpolacion en
 * curso hacia la ultima posicion recibida, el codec de posicion de Mojang y la
 * caminata.
 */
public final class EstadoEntidad {

    public final int id;
    public final UUID uuid;
    public final String tipo;

    public Perfil perfil = Perfil.DESCONOCIDO;

    public double x;
    public double y;
    public double z;
    public double lerpX;
    public double lerpY;
    public double lerpZ;
    public int pasos;

    public float yRot;
    public float xRot;
    public double lerpYRot;
    public double lerpXRot;
    public float yHeadRot;
    public double lerpYHeadRot;
    public int pasosCabeza;

    public final VecDeltaCodec codec = new VecDeltaCodec();
    public final WalkAnimationState caminata = new WalkAnimationState();

    /** Donde estaba antes del ultimo tick, para avanzar la caminata con el
     * desplazamiento. */
    private double xo;
    private double yo;
    private double zo;

    public boolean pasajero;
    /** De quien cuelga, o -1. */
    public int montadoEn = -1;

    /** El tick en que aparecio. */
    public int tickAlta;

    // lo ultimo escrito, para no repetir quietud
    private boolean virgen = true;
    private double ex;
    private double ey;
    private double ez;
    private float eyRot;
    private float exRot;
    private float eyHead;
    private float eSwing;
    private float eAmount;

    public EstadoEntidad(int id, UUID uuid, String tipo) {
        this.id = id;
        this.uuid = uuid;
        this.tipo = tipo;
    }

    /** Aparece en la posicion dada, sin interpolar nada. */
    public void aparecer(double px, double py, double pz, float yr, float xr, float yh) {
        // xo equals x here, so the first paso after spawning adds no walk distance. The codec base
        // is the spawn point, so later deltas decode from it.
        this.xo = this.x = px; this.yo = this.y = py; this.zo = this.z = pz;
        this.yRot = yr; this.xRot = xr; this.yHeadRot = yh;
        this.lerpX = px; this.lerpY = py; this.lerpZ = pz;
        this.lerpYRot = yr; this.lerpXRot = xr; this.lerpYHeadRot = yh;
        this.pasos = 0;
        this.pasosCabeza = 0;
        this.codec.setBase(new Vec3(px, py, pz));
    }

    /** A donde va: el destino de la interpolacion en curso, o la posicion
     * actual si no hay. */
    public double destinoX() { return pasos > 0 ? lerpX : x; }
    public double destinoY() { return pasos > 0 ? lerpY : y; }
    public double destinoZ() { return pasos > 0 ? lerpZ : z; }
    /** El giro de destino de la interpolacion en curso, o el actual si no hay. */
    public float destinoYRot() { return pasos > 0 ? (float) lerpYRot : yRot; }
    public float destinoXRot() { return pasos > 0 ? (float) lerpXRot : xRot; }

    /**
     * Llego una posicion: se empieza a interpolar hacia ahi en pasos parejos,
     * o se salta directo si el perfil no interpola.
     */
    public void objetivo(double tx, double ty, double tz, float tyRot, float txRot) {
        // Without interpolation the entity jumps at once and any steps in progress are cancelled.
        // Angles are reduced into (-360, 360).
        if (perfil.pasosLerp() <= 0) {
            this.x = tx; this.y = ty; this.z = tz;
            this.yRot = tyRot % 360.0F; this.xRot = txRot % 360.0F;
            this.pasos = 0;
        } else {
            this.lerpX = tx; this.lerpY = ty; this.lerpZ = tz;
            this.lerpYRot = tyRot; this.lerpXRot = txRot;
            // Targets are stored raw, and the reduction happens as each step lands.
            this.pasos = perfil.pasosLerp();
        }
    }

    public void objetivoCabeza(float yh, int n) {
        this.lerpYHeadRot = yh;
        this.pasosCabeza = n;
    }

    /**
     * Un tick: avanza la interpolacion y empuja la caminata segun el
     * desplazamiento del cuerpo.
     */
    public void paso() {
        xo = x; yo = y; zo = z;
        if (pasos > 0) {
            // k = 1/pasos spreads the remaining gap evenly. From x=0 to 3 over 3 steps, k is 1/3,
            // then 1/2, then 1, giving 1, 2, 3 and ending exactly on the target.
            double k = 1.0 / pasos;
            x = Mth.lerp(k, x, lerpX);
            y = Mth.lerp(k, y, lerpY);
            z = Mth.lerp(k, z, lerpZ);
            // Yaw turns the short way around, while pitch interpolates linearly.
            float yr = (float) Mth.rotLerp(k, yRot, lerpYRot);
            float xr = (float) Mth.lerp(k, xRot, lerpXRot);
            yRot = yr % 360.0F; xRot = xr % 360.0F;
            pasos--;
        }
        if (pasosCabeza > 0) {
            yHeadRot = (float) Mth.rotLerp(1.0 / pasosCabeza, yHeadRot, lerpYHeadRot);
            pasosCabeza--;
        }

        if (perfil.viva()) {
            // la caminata avanza con el desplazamiento de este tick, con el
            // factor que toca segun la variante
            float d = (float) Mth.length(x - xo, perfil.incluyeAltura() ? y - yo : 0, z - zo);
            switch (perfil.variante()) {
                case Perfil.VAR_CAMELLO -> caminata.update(Math.min(d * 6.0F, 1.0F), 0.2F);
                case Perfil.VAR_RANA -> caminata.update(Math.min(d * 25.0F, 1.0F), 0.4F);
                default -> caminata.update(Math.min(d * 4.0F, 1.0F), 0.4F);
            }
        }
    }

    /**
     * Va a la posicion dada en un solo paso, avanzando la caminata.
     */
    public void pasoLocal(double px, double py, double pz, float yr, float xr, float yh) {
        lerpX = px; lerpY = py; lerpZ = pz;
        lerpYRot = yr; lerpXRot = xr;
        // One step with k = 1 lands exactly on the target. xo keeps the previous spot, so the walk
        // advances by the whole move.
        pasos = 1;
        lerpYHeadRot = yh;
        pasosCabeza = 1;
        paso();
    }

    /** Si cambio desde lo ultimo escrito. */
    public boolean cambio() {
        // Until the first anotarEscrito this always reports a change, so the first sample is
        // always written.
        if (virgen) return true;
        // Comparisons are exact, so any difference at all counts as a change.
        return ex != x || ey != y || ez != z
            || eyRot != yRot || exRot != xRot || eyHead != yHeadRot
            || eSwing != caminata.position() || eAmount != caminata.speed();
    }

    public void anotarEscrito() {
        virgen = false;
        ex = x; ey = y; ez = z;
        eyRot = yRot; exRot = xRot; eyHead = yHeadRot;
        eSwing = caminata.position();
        eAmount = caminata.speed();
    }
}
