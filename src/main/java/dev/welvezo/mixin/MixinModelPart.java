package dev.welvezo.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.welvezo.capture.PartNamer;
import dev.welvezo.capture.PoseTree;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Nombra las piezas capturadas: justo antes de que una pieza empuje su pose, si la pila es un {@link PoseTree}, se le
 * anuncia la pieza y su nombre en el modelo, para el nodo que va a crear.
 */
@Mixin(ModelPart.class)
public abstract class MixinModelPart {

    @Inject(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V"))
    private void welvezo$anunciar(PoseStack pose, VertexConsumer consumer, int luz, int overlay, int color, CallbackInfo ci) {
        if (pose instanceof PoseTree tree) {
            ModelPart pieza = (ModelPart) (Object) this;
            tree.announce(pieza, PartNamer.nameOf(pieza));
        }
    }
}
