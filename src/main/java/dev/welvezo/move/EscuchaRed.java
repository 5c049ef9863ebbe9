package dev.welvezo.move;

import dev.welvezo.WelveZo;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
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

/**
 * Escucha la conexion del servidor leyendo los paquetes que pasan hacia el
 * cliente, sin tocarlos nunca: solo mira y encola los que interesan.
 */
@ChannelHandler.Sharable
public final class EscuchaRed extends ChannelInboundHandlerAdapter {

    /**
     * This name is what enganchar and desenganchar look up in the pipeline.
     */
    public static final String NOMBRE = "welvezo_move";

    /** Sin tope: lo que se encola se drena con {@link #siguiente()}. */
    private final Queue<Packet<?>> cola = new ConcurrentLinkedQueue<>();
    /**
     * These counters are written only from channelRead. Volatile lets other threads read them.
     */
    private volatile long vistos;
    private volatile long encolados;
    /** El ultimo canal cuyo fallo al enganchar ya se anuncio, para decirlo una
     * sola vez en el log. */
    private Channel canalFallido;

    /**
     * Pasa por aca todo lo del servidor: se cuenta, se encola lo que interesa
     * y se deja seguir siempre.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            if (msg instanceof Packet<?> p) {
                // Only Packet messages are counted. Other pipeline objects pass straight through.
                vistos++;
                if (interesa(p)) {
                    cola.add(p);
                    encolados++;
                }
            }
        } catch (RuntimeException e) {
            // mirar el paquete no debe poder tirar la conexion
            WelveZo.LOG.warn("move: fallo mirando un paquete", e);
        }
        // This call sits outside the try, so every message is passed on unchanged even when
        // inspecting it failed.
        super.channelRead(ctx, msg);
    }

    /** Los paquetes que se encolan; lo que no este aca no llega a la cola. */
    private static boolean interesa(Packet<?> p) {
        // Packets are queued as received. A bundle is queued whole, so the consumer has to look
        // inside it.
        return p instanceof ClientboundBundlePacket
            || p instanceof ClientboundAddEntityPacket
            || p instanceof ClientboundRemoveEntitiesPacket
            || p instanceof ClientboundMoveEntityPacket
            || p instanceof ClientboundTeleportEntityPacket
            || p instanceof ClientboundRotateHeadPacket
            || p instanceof ClientboundSetEntityMotionPacket
            || p instanceof ClientboundSetEntityDataPacket
            || p instanceof ClientboundAnimatePacket
            || p instanceof ClientboundEntityEventPacket
            || p instanceof ClientboundSetPassengersPacket
            || p instanceof ClientboundSetEquipmentPacket
            || p instanceof ClientboundCustomPayloadPacket
            || p instanceof ClientboundBlockUpdatePacket
            || p instanceof ClientboundSectionBlocksUpdatePacket
            || p instanceof ClientboundLightUpdatePacket
            || p instanceof ClientboundBlockEntityDataPacket
            || p instanceof ClientboundBlockEventPacket
            || p instanceof ClientboundSetTimePacket
            || p instanceof ClientboundGameEventPacket;
    }

    /** Saca el proximo paquete de la cola (o null). */
    public Packet<?> siguiente() { return cola.poll(); }

    public long vistos() { return vistos; }
    public long encolados() { return encolados; }

    /**
     * Engancha el escucha si hay conexion y todavia no esta. Idempotente:
     * devuelve si queda enganchado.
     */
    public boolean enganchar() {
        Channel ch = canal();
        if (ch == null) return false;
        // If the handler is already present, report it as attached without adding it again.
        if (ch.pipeline().get(NOMBRE) != null) return true;
        // Without vanilla's packet_handler there is nothing to insert before. Returning false lets
        // a later call try again.
        if (ch.pipeline().get("packet_handler") == null) return false;
        try {
            // antes del packet_handler de vanilla, para que le toque ver todo
            ch.pipeline().addBefore("packet_handler", NOMBRE, this);
            WelveZo.LOG.info("move: escuchando la conexion ({})", ch.getClass().getSimpleName());
            return true;
        } catch (RuntimeException e) {
            // con el mismo canal solo se avisa una vez
            if (canalFallido != ch) {
                // Only the last failing channel is remembered, so a new channel's failure is
                // logged once as well.
                canalFallido = ch;
                WelveZo.LOG.warn("move: no se pudo enganchar el escucha", e);
            }
            return false;
        }
    }

    /** Lo saca de la cadena y vacia la cola. */
    public void desenganchar() {
        Channel ch = canal();
        // The queue is cleared even with no connection, so packets from a closed session never
        // reach the next one.
        if (ch == null) { cola.clear(); return; }
        try {
            // A failed removal is only logged at debug, and the queue is cleared either way.
            if (ch.pipeline().get(NOMBRE) != null) ch.pipeline().remove(NOMBRE);
        } catch (RuntimeException e) {
            WelveZo.LOG.debug("move: no se pudo sacar el escucha", e);
        }
        cola.clear();
    }

    private static Channel canal() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null when not connected or when the connection has no channel.
        if (mc.getConnection() == null) return null;
        Connection c = mc.getConnection().getConnection();
        return c == null ? null : c.channel();
    }
}
