package dev.welvezo.mixin;

import dev.welvezo.world.DhCaptura;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entrega a {@link DhCaptura#alSubir} los buffers opacos y transparentes que Distant Horizons está por subir.
 * Es {@code @Pseudo} con {@code require=0}: sin DH, o si el método no existe, queda como no-op.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodBufferContainer", remap = false)
public abstract class MixinDhLodBufferContainer {

    @Inject(method = "tryMakeAndUploadBuffersAsync", at = @At("HEAD"),
            remap = false, require = 0)
    private static void welvezo$alSubir(long pos, @Coerce Object nivel,
                                       ArrayList<ByteBuffer> opacos,
                                       ArrayList<ByteBuffer> transparentes,
                                       CallbackInfoReturnable<?> cir) {
        // The level argument is not passed on; only the packed position and both buffer lists
        // reach DhCaptura.
        DhCaptura.alSubir(pos, opacos, transparentes);
    }
}
