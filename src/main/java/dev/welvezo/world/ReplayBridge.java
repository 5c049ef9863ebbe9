package dev.welvezo.world;

import dev.welvezo.WelveZo;
import dev.welvezo.mapa.OpcionesGrabacion;

import java.lang.reflect.Field;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;

/**
 * Puente con Replay Mod: mientras está prendido, los avisos de camino de Replay ("replaymod.chat.pathstarted" y
 * "replaymod.chat.pathfinished") empiezan y terminan la grabación de escena, y el giro (roll) de su cámara va a la
 * cámara de la escena. Sin Replay Mod no llega ningún aviso y el roll es 0.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class ReplayBridge {

    /** La tecla K lo prende y apaga; arranca prendido. */
    public static boolean enabled = true;

    private ReplayBridge() {}

    /** El roll en grados de la cámara de Replay Mod, o 0 para cualquier otra entidad. */
    public static float roll(Entity e) {
        if (e == null || !e.getClass().getName().contains("replaymod")) return 0f;
        for (Class<?> c = e.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("roll");
                f.setAccessible(true);
                return ((Number) f.get(e)).floatValue();
            } catch (NoSuchFieldException ignorado) {
                // se sigue por la superclase
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return 0f;
            }
        }
        return 0f;
    }

    @SubscribeEvent
    public static void alMensaje(ClientChatReceivedEvent.System e) {
        if (!enabled || !(e.getMessage().getContents() instanceof TranslatableContents t)) return;
        if (t.getKey().equals("replaymod.chat.pathstarted") && !WorldRecorder.busy() && !WorldRecorder.exportando()) {
            WelveZo.LOG.info("Replay: empezo un camino, se graba la escena");
            OpcionesGrabacion.asegurarLeido();
            WorldRecorder.start(OpcionesGrabacion.radioDetalle, 30f, 3600f, null);
        } else if (t.getKey().equals("replaymod.chat.pathfinished") && WorldRecorder.busy()) {
            WelveZo.LOG.info("Replay: termino el camino, se cierra la escena");
            WorldRecorder.stop();
        }
    }
}
