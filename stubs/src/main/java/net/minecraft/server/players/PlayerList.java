// Stand-in for Minecraft's PlayerList (not served by any registry): the server's players, their joining, moving
// between dimensions and what is broadcast to all of them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    /** Logs the local client in: a connection pair, the player where the save left it (or at spawn), its chunks. */
    public void placeNewPlayer(Minecraft mc) {
        CompoundTag saved = server.saved == null ? null : server.saved.getCompound("Player");
        ResourceKey<Level> dim = saved == null || saved.isEmpty() ? Level.OVERWORLD
                : Level.keyOf(ResourceLocation.parse(saved.getString("Dimension")));
        ServerLevel level = server.getLevel(dim) != null ? server.getLevel(dim) : server.overworld();
        ServerPlayer p = new ServerPlayer(server, level);
        boolean creative = server.getDefaultGameType() == GameType.CREATIVE;
        p.getAbilities().mayfly = p.getAbilities().instabuild = creative;
        if (saved != null && !saved.isEmpty()) {
            p.moveTo(saved.getDouble("X"), saved.getDouble("Y"), saved.getDouble("Z"), saved.getFloat("YRot"), saved.getFloat("XRot"));
            p.getAbilities().flying = saved.getBoolean("Flying");
        } else {
            BlockPos s = server.getSpawn();
            p.moveTo(s.getX() + 0.5, s.getY(), s.getZ() + 0.5, 0f, 0f);
        }
        // Client and server share one in-memory connection built here, whereas Minecraft's
        // placeNewPlayer receives a connection that already exists.
        Connection conn = new Connection();
        ClientPacketListener client = new ClientPacketListener(mc, conn);
        conn.setListener(client);
        mc.setConnection(client);
        p.connection = new ServerGamePacketListenerImpl(server, conn, p);
        players.add(p);
        p.connection.send(new ClientboundLoginPacket(p.getId(), p.getUUID(), level.dimension(), server.getSeed(), server.getViewDistance()));
        // The brand is a fixed string, whereas Minecraft sends the server's mod name as its brand.
        p.connection.send(new ClientboundCustomPayloadPacket(new BrandPayload("welvezo-standin")));
        p.connection.send(new ClientboundGameEventPacket(ClientboundGameEventPacket.LEVEL_CHUNKS_LOAD_START, 0f));
        p.onUpdateAbilities();
        p.connection.teleport(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        level.addNewPlayer(p);
    }

    /** Moves a player to another dimension: the client gets a new level, then its chunks. */
    public void changeDimension(ServerPlayer p, ServerLevel to) {
        p.serverLevel().removePlayer(p);
        p.setLevel(to);
        p.connection.send(new ClientboundRespawnPacket(to.dimension()));
        p.onUpdateAbilities();
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer p : players) p.connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    /** Where the player is, for level.dat; null when nobody joined. */
    public CompoundTag savePlayer() {
        if (players.isEmpty()) return null;
        // Only the first player's dimension, position, rotation and flying flag are written,
        // whereas Minecraft's player tag holds the whole saved player, inventory and health
        // included.
        ServerPlayer p = players.get(0);
        CompoundTag t = new CompoundTag();
        t.putString("Dimension", p.level().dimension().location().toString());
        t.putDouble("X", p.getX());
        t.putDouble("Y", p.getY());
        t.putDouble("Z", p.getZ());
        t.putFloat("YRot", p.getYRot());
        t.putFloat("XRot", p.getXRot());
        t.putBoolean("Flying", p.getAbilities().flying);
        return t;
    }
}
