package dev.welvezo.mixin;

import dev.welvezo.compat.SinFlywheel;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mientras {@link SinFlywheel#activo()}, Flywheel responde que no visualiza la entidad de bloque, así el renderer
 * normal la dibuja y la captura la ve. Es {@code @Pseudo} con {@code require=0}: sin Flywheel queda como no-op.
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.lib.visualization.VisualizationHelper", remap = false)
public abstract class MixinFlywheelVisualizacion {

    @Inject(method = "skipVanillaRender", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void welvezo$sinFlywheel(BlockEntity be, CallbackInfoReturnable<Boolean> cir) {
        if (SinFlywheel.activo()) cir.setReturnValue(false);
    }
}
