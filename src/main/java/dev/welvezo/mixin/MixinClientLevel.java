/*
 * Hooks the client level so that each block update it sends is reported to WorldRecorder by
 * position alone.
 */
package dev.welvezo.mixin;

import dev.welvezo.world.WorldRecorder;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Avisa a {@link WorldRecorder} de cada bloque que cambia en el nivel del cliente.
 */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevel {

    /**
     * Runs at HEAD, before the level's own handling, and require = 0 skips it silently if the
     * method isn't matched; the old and new states and the flags are ignored.
     */
    @Inject(method = "sendBlockUpdated", at = @At("HEAD"), require = 0)
    private void welvezo$bloqueCambio(BlockPos pos, BlockState viejo, BlockState nuevo, int flags, CallbackInfo ci) {
        WorldRecorder.bloqueCambio(pos);
    }
}
