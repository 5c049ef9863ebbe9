// Stand-in for Minecraft's ServerGamePacketListenerImpl (not served by any registry): the server's end of a player's
// connection: packets go out through it and the client's movement comes in.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public void send(Packet<?> packet) {
        if (connection.isConnected()) connection.send(packet);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot));
    }

    /** The client moved its player (what ServerboundMovePlayerPacket carries in the game). */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot, boolean flying) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        player.setYHeadRot(yRot);
        player.getAbilities().flying = flying;
    }
}
