package dev.welvezo.compat;

import dev.welvezo.WelveZo;
import dev.welvezo.client.AnimRecorder;
import dev.welvezo.world.WorldRecorder;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Compatibilidad con otros mods de cliente: lee su configuracion por reflexion y avisa
 * en el log, y mientras se graba pone en tick completo a los tipos grabados en la lista
 * de EntityCulling.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class ModsCompat {
    private ModsCompat() {}

    // -- EntityCulling --

    /** Tipos que agregamos a la lista de "tick completo", para poder devolverlos. */
    private static final Set<EntityType<?>> AGREGADOS = new HashSet<>();

    /** La lista de "tick completo" de EntityCulling, leida por reflexion una sola vez. */
    private static Set<EntityType<?>> listaTick;
    /**
     * Set once the first lookup has run, whether it worked or not. Later calls return the cached
     * listaTick, which stays null if the mod is absent or the read failed.
     */
    private static boolean ecBuscado;
    /**
     * Keeps the read-failure warning to a single line in the log.
     */
    private static boolean ecAviso;

    /**
     * Pide que {@code e} reciba tick completo mientras se graba, para que no se trabe.
     * No hace nada si EntityCulling no esta o si {@code e} ya lo tenia.
     */
    public static void tickCompleto(Entity e) {
        Set<EntityType<?>> lista = listaTickCulling();
        if (lista == null) {
            return;
        }
        EntityType<?> tipo = e.getType();
        // Only types the list does not already hold are added and recorded in AGREGADOS, so the
        // restore in onTick never removes a type the list held before.
        if (!lista.contains(tipo)) {
            lista.add(tipo);
            // Solo lo anotamos si fuimos nosotros quienes lo agregamos, asi al final no
            // le sacamos un tipo que ya estaba en la lista.
            AGREGADOS.add(tipo);
            WelveZo.LOG.info("EntityCulling: tick completo para {} mientras se graba",
                    EntityType.getKey(tipo));
        }
    }

    /** La lista de tipos con "tick completo" de EntityCulling, o null si el mod no está. */
    private static Set<EntityType<?>> listaTickCulling() {
        if (ecBuscado) {
            return listaTick;
        }
        // Marked before the try so that a missing class or a failed read is not retried on every
        // call.
        ecBuscado = true;
        try {
            Class<?> base = Class.forName("dev.tr7zw.entityculling.EntityCullingModBase");
            Object inst = base.getField("instance").get(null);
            // A null instance returns null, and the lookup is never retried because ecBuscado is
            // already set.
            if (inst == null) {
                return null;
            }
            Field f = base.getField("tickCullWhitelists");
            @SuppressWarnings("unchecked")
            Set<EntityType<?>> lista = (Set<EntityType<?>>) f.get(inst);
            // Cached before the config is read. If reading tickCulling throws, the catch only logs
            // and the list is still returned and used.
            listaTick = lista;
            // Se deja constado en el log si el culling de tick esta activo.
            Object cfg = base.getField("config").get(inst);
            boolean tickCulling = cfg.getClass().getField("tickCulling").getBoolean(cfg);
            WelveZo.LOG.info("EntityCulling: tickCulling={}; los tipos que se graben pasan a tick completo",
                    tickCulling);
        } catch (ClassNotFoundException e) {
            // No esta instalado: nada que hacer.
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // Covers fields that are missing or of another type, and a null config.
            if (!ecAviso) {
                ecAviso = true;
                WelveZo.LOG.warn("EntityCulling esta pero no se pudo leer su lista de tick ({}): "
                        + "los mobs tapados o fuera de camara pueden grabarse con el cuerpo trabado",
                        ex.toString());
            }
        }
        return listaTick;
    }

    /**
     * Cuando no queda ninguna grabacion en curso, devolvemos la lista de EntityCulling a
     * su estado, sacando los tipos que agregamos.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Restores only once both recorders are idle. An empty AGREGADOS makes this a cheap early
        // return on every tick.
        if (AGREGADOS.isEmpty() || WorldRecorder.busy() || AnimRecorder.busy()) {
            return;
        }
        if (listaTick != null) {
            listaTick.removeAll(AGREGADOS);
        }
        WelveZo.LOG.info("EntityCulling: se devuelven {} tipos a su tick normal", AGREGADOS.size());
        // Cleared after removal, so a later recording adds its types again and records them anew.
        AGREGADOS.clear();
    }

    // -- Sodium Extra / Chloride --

    /**
     * Lee la configuracion de otros mods por reflexion y deja constado en el log lo que
     * puede afectar a la grabacion.
     *
     * <p>Si un mod no esta, la lectura falla de forma controlada y se ignora.
     */
    public static void revisarEntorno() {
        // Sodium Extra: con armorStand desactivado oculta los soportes de armadura.
        Boolean armorStand = leer(() -> {
            Class<?> cls = Class.forName("me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod");
            Object op = cls.getMethod("options").invoke(null);
            Object rs = op.getClass().getField("renderSettings").get(op);
            return rs.getClass().getField("armorStand").getBoolean(rs);
        });
        // A null here means Sodium Extra is absent or unreadable, and FALSE.equals keeps that case
        // from warning.
        if (Boolean.FALSE.equals(armorStand)) {
            WelveZo.LOG.warn("Sodium Extra oculta los soportes de armadura (armor_stand=false): "
                    + "se graban vacios");
        }

        // Chloride: con fastBlocks, cofres y camas salen sin su renderer propio.
        Object fast = leer(() -> Class.forName("me.srrapero720.chloride.ChlorideConfig")
                .getField("fastBlocks").get(null));
        // Read only when the fastBlocks object was found. Otherwise the value stays null and is
        // logged as "-".
        Boolean cofres = fast == null ? null
                : leer(() -> fast.getClass().getField("chests").getBoolean(fast));
        Boolean camas = fast == null ? null
                : leer(() -> fast.getClass().getField("beds").getBoolean(fast));
        // TRUE.equals treats null, meaning absent or unreadable, as not active.
        if (Boolean.TRUE.equals(cofres) || Boolean.TRUE.equals(camas)) {
            WelveZo.LOG.warn("Chloride fastBlocks activo (cofres={}, camas={}): esos bloques salen "
                    + "sin su renderer propio", cofres, camas);
        }

        WelveZo.LOG.info("entorno: Sodium Extra armor_stand={}, Chloride fastBlocks cofres={} camas={}",
                armorStand == null ? "-" : armorStand,
                cofres == null ? "-" : cofres,
                camas == null ? "-" : camas);
    }

    /** Lee por reflexion y traga cualquier fallo: un mod ausente no es un error. */
    private static <T> T leer(Lectura<T> l) {
        try {
            return l.leer();
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }

    /**
     * A throwing functional interface, because Supplier cannot throw the checked reflective
     * exceptions these lambdas raise.
     */
    private interface Lectura<T> {
        T leer() throws Exception;
    }
}
