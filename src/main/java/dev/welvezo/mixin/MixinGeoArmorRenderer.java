package dev.welvezo.mixin;

import dev.welvezo.capture.CaptureBuffers;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Conecta la captura con armaduras de GeckoLib. Es {@code @Pseudo}:
 * si GeckoLib no está instalado se salta este mixin sin romper nada.
 */
@Pseudo
@Mixin(targets = "software.bernie.geckolib.renderer.GeoArmorRenderer",
       remap = false)
public abstract class MixinGeoArmorRenderer {

    /**
     * Cambia el {@code bufferSource} que se guarda en {@code renderToBuffer} por el de la captura activa, si la hay.
     * Con {@code require=0}, si el apunte no encaja queda como no-op.
     */
    @ModifyVariable(
        method = "renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;"
               + "Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
        at = @At("STORE"), name = "bufferSource", remap = false, require = 0)
    private MultiBufferSource welvezo$bufferDeLaCaptura(MultiBufferSource original) {
        // STORE hooks where the local bufferSource is assigned, so the rest of renderToBuffer
        // draws into the value returned here.
        CaptureBuffers captura = CaptureBuffers.activa();
        // Without an active capture the original source is returned and normal rendering is
        // unchanged.
        return captura != null ? captura : original;
    }
}
