package dev.welvezo.world;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Arma la lectura de terreno lejano al entrar al mundo y al cambiar de dimensión.
 * Se desactiva con -Dwelvezo.dh.auto=false.
 */
@EventBusSubscriber(modid = "welvezo2", value = Dist.CLIENT)
public final class DhAutoArmado {
    private DhAutoArmado() {}

    private static boolean activo() {
        // Only "false", in any case, turns it off; an unset or other value keeps it on.
        return !"false".equalsIgnoreCase(System.getProperty("welvezo.dh.auto", "true"));
    }

    /** Al entrar a un mundo. */
    @SubscribeEvent
    public static void alEntrar(ClientPlayerNetworkEvent.LoggingIn e) {
        if (activo()) WorldRecorder.prepararDh();
    }

    /** Al cambiar de dimensión (Nether, End, vuelta): otro mundo entero de terreno lejano. */
    @SubscribeEvent
    public static void alCambiarDeDimension(ClientPlayerNetworkEvent.Clone e) {
        if (!activo()) return;
        // Clone also fires without a dimension change; only a real change re-arms, so the capture
        // is not cleared otherwise.
        if (e.getOldPlayer().level().dimension() != e.getNewPlayer().level().dimension()) {
            WorldRecorder.prepararDh();
        }
    }

}
