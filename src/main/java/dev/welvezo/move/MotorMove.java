/*
 * Turns raw server packets into a recorded scene. Each packet goes through aplicar, and despachar
 * routes it by type. Entity packets update or consult the per-entity state in vivas, while block,
 * light, time, weather and mod-channel packets go straight to the EscritorMove. paso must be
 * called once per game tick, after that tick's packets have been applied; it advances the
 * smoothing of every tracked entity and writes a sample only for the ones whose pose changed. The
 * local player is tracked apart in local through pasoJugadorLocal, and cerrar writes a removal for
 * everything still alive.
 */
package dev.welvezo.move;

import com.mojang.datafixers.util.Pair;

import dev.welvezo.WelveZo;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Reconstruye el estado de las entidades a partir de los paquetes del
 * servidor.
 *
 * <p>Suaviza el movimiento y en cada tick escribe la pose de las entidades que
 * cambiaron, junto con los eventos que llegan en los paquetes. Un paquete que
 * no conoce se ignora.
 */
public final class MotorMove {

    private final EscritorMove salida;
    /**
     * Entities known from an add packet, keyed by network id. Most entity packets are dropped
     * unless their id is here. LinkedHashMap keeps alta order, so paso writes samples in the order
     * entities appeared.
     */
    private final Map<Integer, EstadoEntidad> vivas = new LinkedHashMap<>();
    /** Canales de mods cuyos mensajes no se graban. */
    private static final Set<String> CANALES_SIN_IMAGEN = Set.of(
            "unusualend:player_variables_sync",
            "neoforge:auxiliary_light_data",
            "appleskin:exhaustion",
            "appleskin:saturation",
            "jade:receive_data",
            "cataclysm:music",
            "pickupnotifier:play/0"
    );
    /**
     * Kept outside vivas, so paso never steps it; only pasoJugadorLocal moves it.
     */
    private EstadoEntidad local;

    /**
     * Profile cache per entity type, filled lazily by perfil and never cleared while this motor
     * lives.
     */
    private final Map<EntityType<?>, Perfil> perfiles = new HashMap<>();

    /**
     * Number of paso calls so far. It starts at 0, so the first tick written is 1, and tickAlta
     * records how many ticks had completed when an entity appeared.
     */
    private int tick;
    /** Paquetes despachados, incluidos los que llegan dentro de lotes. */
    private long paquetes;
    /** Paquetes que fallaron al interpretarse y se descartaron. */
    private long descartados;

    public MotorMove(EscritorMove salida) {
        this.salida = salida;
    }

    public int tick() {
        return tick;
    }

    public int vivas() {
        return vivas.size();
    }

    public long paquetes() {
        return paquetes;
    }

    /**
     * Vuelca un paquete crudo. Un fallo al interpretarlo se anota en la
     * depuración y el paquete se descarta; un fallo de escritura se propaga.
     */
    public void aplicar(Packet<?> p, Level level) {
        // The IOException rethrown from its catch block is not caught by the sibling
        // RuntimeException catch, so write failures escape to the caller while interpretation
        // failures are swallowed. A failure inside one sub-packet of a bundle discards the rest of
        // that bundle.
        try {
            despachar(p, level);
        } catch (IOException e) {
            // La caída del archivo sí aborta: sin archivo no hay escena.
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            descartados++;
            WelveZo.LOG.debug("move: paquete descartado {}", p.getClass().getName(), e);
        }
    }

    private void despachar(Packet<?> p, Level level)
            throws IOException {
        // Counted before dispatch, so a bundle adds itself plus each sub-packet: a bundle of 3
        // adds 4.
        paquetes++;
        if (p instanceof ClientboundBundlePacket lote) {
            // Los lotes se despachan paquete a paquete.
            for (Packet<?> sub : lote.subPackets()) {
                despachar(sub, level);
            }
            return;
        }
        if (p instanceof ClientboundAddEntityPacket a) {
            alta(a, level);
        } else if (p instanceof ClientboundRemoveEntitiesPacket r) {
            IntList ids = r.getEntityIds();
            for (int i = 0; i < ids.size(); i++) {
                bajaSiViva(ids.getInt(i));
            }
        } else if (p instanceof ClientboundMoveEntityPacket m) {
            mover(m);
        } else if (p instanceof ClientboundTeleportEntityPacket t) {
            teletransportar(t);
        } else if (p instanceof ClientboundRotateHeadPacket h) {
            EstadoEntidad e = vivas.get(h.entityId);
            if (e != null) {
                // Angles arrive as a byte of 256 steps per turn: 64 gives 90 degrees and -64 gives
                // -90.
                e.objetivoCabeza(h.getYHeadRot() * 360f / 256f, 3);
            }
        } else if (p instanceof ClientboundSetEntityMotionPacket v) {
            if (vivas.containsKey(v.getId())) {
                salida.velocidad(v.getId(), v.getXa(), v.getYa(), v.getZa());
            }
        } else if (p instanceof ClientboundSetEntityDataPacket d) {
            metadata(d);
        } else if (p instanceof ClientboundAnimatePacket g) {
            if (vivas.containsKey(g.getId())) {
                salida.golpe(g.getId(), g.getAction());
            }
        } else if (p instanceof ClientboundEntityEventPacket ev) {
            if (vivas.containsKey(ev.entityId)) {
                salida.evento(ev.entityId, ev.getEventId());
            }
        } else if (p instanceof ClientboundSetPassengersPacket mo) {
            montura(mo);
        } else if (p instanceof ClientboundSetEquipmentPacket eq) {
            equipo(eq);
        } else if (p instanceof ClientboundBlockUpdatePacket bu) {
            // Block changes are written whether or not any entity is tracked, with the position
            // packed into a single long.
            salida.bloque(bu.getPos().asLong(), ClaveEstado.de(bu.getBlockState()));
        } else if (p instanceof ClientboundSectionBlocksUpdatePacket su) {
            // The callback passed to runUpdates cannot throw a checked IOException. The first one
            // is kept in this one-element array, later updates are skipped, and it is rethrown
            // after the loop.
            IOException[] error = {null};
            su.runUpdates((pos, st) -> {
                if (error[0] == null) {
                    try {
                        salida.bloque(pos.asLong(), ClaveEstado.de(st));
                    } catch (IOException ex) {
                        error[0] = ex;
                    }
                }
            });
            if (error[0] != null) {
                throw error[0];
            }
        } else if (p instanceof ClientboundLightUpdatePacket lu) {
            luz(lu, level);
        } else if (p instanceof ClientboundBlockEntityDataPacket bd) {
            salida.datosBloque(bd.getPos().asLong(),
                    String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(bd.getType())),
                    bd.getTag().toString());
        } else if (p instanceof ClientboundBlockEventPacket be) {
            salida.eventoBloque(be.getPos().asLong(),
                    String.valueOf(BuiltInRegistries.BLOCK.getKey(be.getBlock())),
                    be.getB0(), be.getB1());
        } else if (p instanceof ClientboundSetTimePacket tiempo) {
            salida.hora(tiempo.getGameTime(), tiempo.getDayTime());
        } else if (p instanceof ClientboundGameEventPacket ge) {
            clima(ge);
        } else if (p instanceof ClientboundCustomPayloadPacket cp) {
            // Ignored channels return before CanalesMods.leer, so their payloads are never read.
            String id = String.valueOf(cp.payload().type().id());
            if (CANALES_SIN_IMAGEN.contains(id)) {
                return;
            }
            // El resto de canales se resume con CanalesMods.
            CanalesMods.Lectura l = CanalesMods.leer(cp.payload());
            salida.canal(l.canal(), l.entidad(), l.resumen());
        }
    }

    // --- Altas, bajas y movimiento -----------------------------------------

    private void alta(ClientboundAddEntityPacket a, Level level)
            throws IOException {
        EntityType<?> tipo = a.getType();
        String nombre = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(tipo));
        EstadoEntidad e = new EstadoEntidad(a.getId(), a.getUUID(), nombre);
        // The client's own entity is used for the profile when the level already holds it;
        // otherwise perfil builds a sample.
        e.perfil = perfil(tipo, level, level != null ? level.getEntity(a.getId()) : null);
        e.aparecer(a.getX(), a.getY(), a.getZ(), a.getYRot(), a.getXRot(), a.getYHeadRot());
        e.tickAlta = tick;
        vivas.put(e.id, e);
        salida.alta(e);
        // Spawn velocity is only written when some component is non-zero; a spawn at rest writes
        // no velocity record.
        if (a.getXa() != 0 || a.getYa() != 0 ||  a.getZa() != 0) {
            salida.velocidad(e.id, a.getXa(), a.getYa(), a.getZa());
        }
    }

    /** Un id desconocido no es un error: se ignora. Un fallo al escribir la baja se propaga. */
    private void bajaSiViva(int eid) throws IOException {
        // remove returns null for an unknown or already removed id, so at most one removal is
        // written per alta.
        if (vivas.remove(eid) != null) {
            salida.baja(eid);
        }
    }

    private void mover(ClientboundMoveEntityPacket m) {
        EstadoEntidad e = vivas.get(m.entityId);
        if (e == null) {
            return;
        }
        if (m.hasPosition()) {
            // Relative moves are decoded against the codec's current base, and the base then moves
            // to the result so the next delta chains from it. Without setBase, successive deltas
            // would all be measured from the old point.
            Vec3 destino = e.codec.decode(m.getXa(), m.getYa(), m.getZa());
            e.codec.setBase(destino);
            // A packet with position but no rotation keeps the rotation the entity was already
            // heading to.
            float yr = m.hasRotation() ? m.getyRot() * 360f / 256f : e.destinoYRot();
            float xr = m.hasRotation() ? m.getxRot() * 360f / 256f : e.destinoXRot();
            e.objetivo(destino.x(), destino.y(), destino.z(), yr, xr);
        } else if (m.hasRotation()) {
            float yr = m.getyRot() * 360f / 256f;
            float xr = m.getxRot() * 360f / 256f;
            e.objetivo(e.destinoX(), e.destinoY(), e.destinoZ(), yr, xr);
        }
    }

    private void teletransportar(ClientboundTeleportEntityPacket t) {
        EstadoEntidad e = vivas.get(t.getId());
        if (e == null) {
            return;
        }
        // Teleports carry absolute coordinates, so the base is reset here and later relative moves
        // decode from this point.
        e.codec.setBase(new Vec3(t.getX(), t.getY(), t.getZ()));
        e.objetivo(t.getX(), t.getY(), t.getZ(),
                t.getyRot() * 360f / 256f, t.getxRot() * 360f / 256f);
    }

    // --- Metadatos ---------------------------------------------------------

    private void metadata(ClientboundSetEntityDataPacket d)
            throws IOException {
        if (!vivas.containsKey(d.id())) {
            return;
        }
        // Each value is written by its Java type. Pose is written as its ordinal, String as
        // V_TEXTO, and any other non-null, non-item value as its String.valueOf text under V_OTRO.
        // Item stacks and null values produce no record.
        for (SynchedEntityData.DataValue<?> dv : d.packedItems()) {
            Object v = dv.value();
            int i = dv.id();
            if (v instanceof Byte b) {
                salida.metaByte(d.id(), i, b);
            } else if (v instanceof Integer n) {
                salida.metaInt(d.id(), i, n);
            } else if (v instanceof Float f) {
                salida.metaFloat(d.id(), i, f);
            } else if (v instanceof Boolean logico) {
                salida.metaBool(d.id(), i, logico);
            } else if (v instanceof Pose pose) {
                salida.metaPose(d.id(), i, pose.ordinal());
            } else if (v instanceof String s) {
                salida.metaTexto(d.id(), i, EscritorMove.V_TEXTO, s);
            } else if (v != null && !(v instanceof ItemStack)) {
                salida.metaTexto(d.id(), i, EscritorMove.V_OTRO, String.valueOf(v));
            }
            // Los items no se escriben aquí.
        }
    }

    // --- Montura y equipo --------------------------------------------------

    private void montura(ClientboundSetPassengersPacket mo)
            throws IOException {
        // Los que ya no figuran bajaron.
        for (EstadoEntidad e : vivas.values()) {
            // Only passengers of this same vehicle that are missing from the new list are
            // released; riders of other vehicles are untouched. Example: vehicle 10 carried 5 and
            // 6 and the packet lists [6], so 5 is cleared and 6 stays.
            if (e.pasajero) {
                boolean sigue = false;
                for (int p : mo.getPassengers()) {
                    if (p == e.id) {
                        sigue = true;
                        break;
                    }
                }
                if (!sigue && e.montadoEn == mo.getVehicle()) {
                    e.pasajero = false;
                    e.montadoEn = -1;
                }
            }
        }
        // Listed ids not in vivas get no state, but the full list is still written below.
        for (int p : mo.getPassengers()) {
            EstadoEntidad e = vivas.get(p);
            if (e != null) {
                e.pasajero = true;
                e.montadoEn = mo.getVehicle();
            }
        }
        salida.montura(mo.getVehicle(), mo.getPassengers());
    }

    private void equipo(ClientboundSetEquipmentPacket eq)
            throws IOException {
        if (!vivas.containsKey(eq.getEntity())) {
            return;
        }
        // A null or empty stack is written as an empty item name, and the slot as its enum
        // ordinal.
        for (Pair<EquipmentSlot, ItemStack> par : eq.getSlots()) {
            ItemStack st = par.getSecond();
            String item = st == null || st.isEmpty()
                    ? "" : String.valueOf(BuiltInRegistries.ITEM.getKey(st.getItem()));
            salida.equipo(eq.getEntity(), par.getFirst().ordinal(), item);
        }
    }

    // --- El tick del juego -------------------------------------------------

    /**
     * Avanza un tick: suaviza todas las entidades y escribe solo las que
     * cambiaron.
     */
    public void paso(long tiempoDeJuego) throws IOException {
        // Incremented before enTick, so the tick marker and the samples that follow share the new
        // number.
        tick++;
        salida.enTick(tick, tiempoDeJuego);
        // Every entity is stepped each tick so smoothing keeps advancing. anotarEscrito records
        // the written pose, and the next cambio compares against it.
        for (EstadoEntidad e : vivas.values()) {
            e.paso();
            if (e.cambio()) {
                salida.muestra(e);
                e.anotarEscrito();
            }
        }
    }

    /**
     * El jugador local no pasa por el suavizado de red: su pose se toma cada
     * tick de la entidad del cliente. Si cambia su id, se da de baja el
     * anterior y se da de alta el nuevo.
     */
    public void pasoJugadorLocal(Player p)
            throws IOException {
        // A new state is built on the first call and whenever the player's id differs. The old id
        // gets a removal before the new one is added, so both never stay open at once.
        if (local == null || local.id != p.getId()) {
            if (local != null) {
                salida.baja(local.id);
            }
            local = new EstadoEntidad(p.getId(), p.getUUID(), "minecraft:player");
            local.perfil = perfil(p.getType(), p.level(), p);
            local.aparecer(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), p.getYHeadRot());
            local.tickAlta = tick;
            salida.alta(local);
        }
        // The pose is copied from the client entity each tick instead of being interpolated from
        // packets.
        local.pasoLocal(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(),
                p.getYHeadRot());
        if (local.cambio()) {
            salida.muestra(local);
            local.anotarEscrito();
        }
    }

    // --- Mundo -------------------------------------------------------------

    private void luz(ClientboundLightUpdatePacket lu, Level level)
            throws IOException {
        if (level == null) {
            return;
        }
        ClientboundLightUpdatePacketData d = lu.getLightData();
        // Bit i of each mask stands for section min + i. With getMinSection at -4, bit 0 is
        // section -5 and bit 1 is section -4.
        int min = level.getMinSection() - 1;
        List<int[]> cab = new ArrayList<>();
        List<byte[]> datos = new ArrayList<>();
        mascaras(0, min, d.getSkyYMask(), d.getEmptySkyYMask(), d.getSkyUpdates().iterator(), cab, datos);
        mascaras(1, min, d.getBlockYMask(), d.getEmptyBlockYMask(), d.getBlockUpdates().iterator(), cab, datos);
        // When neither mask has any bit set, no light record is written.
        if (!cab.isEmpty()) {
            salida.luz(lu.getX(), lu.getZ(), cab, datos);
        }
    }

    /**
     * Las secciones con datos consumen los arrays en orden de bit; las vacías
     * se anotan con {@code null}.
     */
    private static void mascaras(int capa, int min, BitSet con, BitSet vacias,
            Iterator<byte[]> it, List<int[]> cab, List<byte[]> datos) {
        // BitSet.length is the highest set bit plus one, so n covers both masks. The iterator is
        // only advanced for bits in con, which requires the arrays to come in ascending bit order.
        // A bit set in both masks counts as having data.
        int n = Math.max(con.length(), vacias.length());
        for (int i = 0; i < n; i++) {
            if (con.get(i)) {
                cab.add(new int[]{capa, min + i});
                datos.add(it.next());
            } else if (vacias.get(i)) {
                cab.add(new int[]{capa, min + i});
                datos.add(null);
            }
        }
    }

    private void clima(ClientboundGameEventPacket ge)
            throws IOException {
        ClientboundGameEventPacket.Type ev = ge.getEvent();
        // Only these four event types get a code; any other event maps to 0 and is not written.
        int id = ev == ClientboundGameEventPacket.START_RAINING ? 1
                : ev == ClientboundGameEventPacket.STOP_RAINING ? 2
                : ev == ClientboundGameEventPacket.RAIN_LEVEL_CHANGE ? 7
                : ev == ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE ? 8 : 0;
        if (id != 0) {
            salida.clima(id, ge.getParam());
        }
    }

    /** Cierre de la pista: todo el que queda se despide. */
    public void cerrar() throws IOException {
        // The local player is removed first, then every entry of vivas. Keys are copied because
        // removing while iterating the key set would throw ConcurrentModificationException.
        // Afterwards vivas is empty.
        if (local != null) {
            salida.baja(local.id);
            local = null;
        }
        List<Integer> ids = new ArrayList<>(vivas.keySet());
        for (int id : ids) {
            vivas.remove(id);
            salida.baja(id);
        }
    }

    // --- Despachos de perfil -----------------------------------------------

    /** El perfil se calcula una vez por tipo y se guarda. */
    private Perfil perfil(EntityType<?> tipo, Level level, Entity vivo) {
        // The first entity seen of a type fixes the profile for every later entity of that type.
        Perfil p = perfiles.get(tipo);
        if (p != null) {
            return p;
        }
        if (vivo != null) {
            p = Perfil.de(vivo);
        } else if (level != null) {
            try {
                // Creating a sample can fail for some types. Runtime errors and LinkageError are
                // logged and fall through to the fallback below.
                Entity muestra = tipo.create(level);
                if (muestra != null) {
                    p = Perfil.de(muestra);
                    // El ejemplar solo sirve para medir el perfil.
                    muestra.discard();
                }
            } catch (RuntimeException | LinkageError e) {
                WelveZo.LOG.debug("move: no se pudo crear un ejemplar de {}", tipo, e);
            }
        }
        // Non-MISC categories are assumed living with 3 smoothing steps; MISC gets 0 steps and is
        // not living. The fallback is cached too, so creation is not retried for that type.
        if (p == null) {
            // Sin ejemplar: se supone viva si no es MISC, y sin altura.
            boolean mob = tipo.getCategory() != MobCategory.MISC;
            p = new Perfil(mob ? 3 : 0, mob, false, Perfil.VAR_NORMAL);
        }
        perfiles.put(tipo, p);
        return p;
    }
}
