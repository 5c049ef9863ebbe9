/*
 * Checks that once MotorMove can no longer write an entity's removal to its EscritorMove, applying
 * the removal packet throws a RuntimeException.
 */
package dev.welvezo.move;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MotorMoveTest {

    @Test
    void unaBajaQueNoSePuedeEscribirCortaLaGrabacion(@TempDir Path dir) throws Exception {
        // Registries must be bootstrapped before EntityType.COW can create an entity.
        BuiltInRegistries.bootstrap();
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        Entity vaca = EntityType.COW.create(level);
        EscritorMove salida = new EscritorMove(dir.resolve("escena.move"), "minecraft:overworld", 0, 0, 0);
        MotorMove motor = new MotorMove(salida);
        // The cow's addition is recorded while the file is still open, so only the removal meets
        // the closed file.
        motor.aplicar(new ClientboundAddEntityPacket(vaca), level);
        salida.close(); // el archivo ya no acepta registros, como un disco lleno
        assertThrows(RuntimeException.class, () -> motor.aplicar(new ClientboundRemoveEntitiesPacket(vaca.getId()), level));
    }
}
