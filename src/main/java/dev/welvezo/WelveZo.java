package dev.welvezo;

import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod de CAPTURA viva de rigs. El entrypoint solo anuncia la carga.
 */
@Mod(WelveZo.MOD_ID)
public final class WelveZo {
    public static final String MOD_ID = "welvezo2";
    public static final Logger LOG = LoggerFactory.getLogger("WelveZo");

    public WelveZo() {
        LOG.info("WelveZo cargado");
    }

}
