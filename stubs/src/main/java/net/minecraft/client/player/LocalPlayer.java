// Stand-in for Minecraft's LocalPlayer (not served by any registry): the client's own player, moved by its input
// (walking forward with the forward key, falling and stepping up single blocks unless flying), and the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;
    public final ClientPacketListener connection;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /**
     * The overlay flag is ignored and every message goes to chat, unlike Minecraft, which shows
     * overlay messages above the hotbar instead.
     */
    @Override public void displayClientMessage(Component message, boolean overlay) { minecraft.chat(message); }

    @Override protected void clientMove() {
        double x = getX(), y = getY(), z = getZ();
        if (minecraft.options.keyUp.isDown() && minecraft.screen == null) {
            double yaw = Math.toRadians(getYRot()), nx = x - Math.sin(yaw) * 0.216, nz = z + Math.cos(yaw) * 0.216;
            BlockPos feet = BlockPos.containing(nx, y + 0.01, nz);
            boolean wall = level().getBlockState(feet).blocksMotion();
            if (!wall || !level().getBlockState(feet.above()).blocksMotion() && !level().getBlockState(feet.above(2)).blocksMotion()) {
                x = nx;
                z = nz;
                if (wall && !getAbilities().flying) y = feet.getY() + 1;
            }
        }
        if (!getAbilities().flying) {
            double ground = groundBelow(x, y + 0.5, z);
            y = Math.max(ground, y - 0.5);
            onGround = y == ground;
        }
        setPos(x, y, z);
        connection.sendMovement(this);
    }
}
