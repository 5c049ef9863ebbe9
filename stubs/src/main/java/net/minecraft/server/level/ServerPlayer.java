// Stand-in for Minecraft's ServerPlayer (not served by any registry): the server's side of the player, moved by its
// client and teleported by the server.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundPlayerAbilitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public MinecraftServer getServer() { return server; }

    @Override protected void serverMove() {}

    public void teleportTo(double x, double y, double z) { teleportTo(serverLevel(), x, y, z, getYRot(), getXRot()); }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != serverLevel()) server.getPlayerList().changeDimension(this, level);
        moveTo(x, y, z, yRot, xRot);
        connection.teleport(x, y, z, yRot, xRot);
        if (!level.players().contains(this)) level.addNewPlayer(this);
    }

    /**
     * Only sends the abilities; the game's version also refreshes the player's invisibility status
     * afterwards.
     */
    @Override public void onUpdateAbilities() {
        if (connection != null) {
            connection.send(new ClientboundPlayerAbilitiesPacket(getAbilities().flying, getAbilities().mayfly, getAbilities().instabuild));
        }
    }

    @Override public void displayClientMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }
}
