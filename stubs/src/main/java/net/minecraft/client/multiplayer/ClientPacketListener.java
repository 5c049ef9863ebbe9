// Stand-in for Minecraft's ClientPacketListener (not served by any registry): applies what the server sends to the
// client level, its entities and the local player.
package net.minecraft.client.multiplayer;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.*;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private ClientLevel level;
    /** Per entity, the base its relative moves decode against. */
    private final Map<Integer, VecDeltaCodec> codecs = new HashMap<>();

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }

    /** The local player's movement, to the server's copy of it. */
    public void sendMovement(LocalPlayer p) {
        var server = minecraft.getSingleplayerServer();
        if (server == null) return;
        for (var sp : server.getPlayerList().getPlayers()) {
            if (sp.getId() == p.getId()) sp.connection.handleMovePlayer(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot(), p.getAbilities().flying);
        }
    }

    public void onDisconnect() {
        if (minecraft.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        connection.disconnect();
    }

    private void enter(ClientboundLoginPacket login, LocalPlayer old) {
        level = new ClientLevel(login.dimension());
        codecs.clear();
        minecraft.setLevel(level);
        LocalPlayer p = new LocalPlayer(minecraft, level, this);
        p.setId(login.playerId());
        p.setUUID(login.uuid());
        if (old != null) p.getAbilities().flying = old.getAbilities().flying;
        minecraft.player = p;
        level.addEntity(p);
        NeoForge.EVENT_BUS.post(old == null ? new ClientPlayerNetworkEvent.LoggingIn(p) : new ClientPlayerNetworkEvent.Clone(old, p));
    }

    @Override public void handleLogin(ClientboundLoginPacket p) { enter(p, null); }

    @Override public void handleRespawn(ClientboundRespawnPacket p) {
        LocalPlayer old = minecraft.player;
        for (LevelChunk c : level.getChunkSource().all()) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, c));
        // A new level is built on every respawn, even into the same dimension, unlike Minecraft,
        // which keeps its client level when the dimension is unchanged.
        enter(new ClientboundLoginPacket(old.getId(), old.getUUID(), p.dimension(), 0, 0), old);
    }

    @Override public void handlePlayerPosition(ClientboundPlayerPositionPacket p) {
        minecraft.player.moveTo(p.x(), p.y(), p.z(), p.yRot(), p.xRot());
    }

    @Override public void handlePlayerAbilities(ClientboundPlayerAbilitiesPacket p) {
        var a = minecraft.player.getAbilities();
        a.flying = p.flying();
        a.mayfly = p.mayfly();
        a.instabuild = p.instabuild();
    }

    @Override public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket p) {
        ChunkPos pos = new ChunkPos(p.getX(), p.getZ());
        LevelChunk old = level.getChunkSource().drop(pos.x, pos.z);
        if (old != null) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, old));
        LevelChunk c = new LevelChunk(level, pos, p.sections());
        for (Heightmap.Types t : Heightmap.Types.values()) c.getOrCreateHeightmap(t).refresh();
        for (var info : p.blockEntities()) {
            BlockEntity be = c.getBlockState(info.pos()).getBlock().newBlockEntity(info.pos(), c.getBlockState(info.pos()));
            if (be == null) continue;
            be.data = info.tag();
            c.setBlockEntity(be);
        }
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        ClientLevel into = level;
        level.queueLightUpdate(() -> {
            for (int i = 0; i < p.skyLight().length; i++) {
                SectionPos sp = SectionPos.of(pos, light.getMinLightSection() + i);
                light.setData(LightLayer.SKY, sp, p.skyLight()[i]);
                light.setData(LightLayer.BLOCK, sp, p.blockLight()[i]);
            }
            // The chunk's light is on once its data is in, if the chunk is still there.
            if (into.getChunkSource().getChunk(pos.x, pos.z, false) != null) light.setLit(pos, true);
        });
        level.getChunkSource().replaceWithPacketData(c);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, c));
    }

    @Override public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket p) {
        LevelChunk c = level.getChunkSource().drop(p.pos().x, p.pos().z);
        if (c != null) NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, c));
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        level.queueLightUpdate(() -> light.removeChunk(p.pos()));
    }

    @Override public void handleAddEntity(ClientboundAddEntityPacket p) {
        Entity e = p.getType().create(level);
        if (e == null) return;
        e.setId(p.getId());
        e.setUUID(p.getUUID());
        e.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());
        e.setYHeadRot(p.getYHeadRot());
        if (e instanceof LivingEntity le) le.yHeadRotO = p.getYHeadRot();
        e.setDeltaMovement(p.getXa(), p.getYa(), p.getZa());
        VecDeltaCodec codec = new VecDeltaCodec();
        codec.setBase(new Vec3(p.getX(), p.getY(), p.getZ()));
        codecs.put(e.getId(), codec);
        level.addEntity(e);
    }

    @Override public void handleRemoveEntities(ClientboundRemoveEntitiesPacket p) {
        for (int id : p.getEntityIds()) {
            level.removeEntity(id);
            codecs.remove(id);
        }
    }

    @Override public void handleMoveEntity(ClientboundMoveEntityPacket p) {
        Entity e = p.getEntity(level);
        VecDeltaCodec codec = codecs.get(p.entityId);
        if (e == null || codec == null) return;
        Vec3 to = codec.getBase();
        if (p.hasPosition()) {
            to = codec.decode(p.getXa(), p.getYa(), p.getZa());
            codec.setBase(to);
        }
        float yr = p.hasRotation() ? p.getyRot() * 360f / 256f : e.getYRot();
        float xr = p.hasRotation() ? p.getxRot() * 360f / 256f : e.getXRot();
        e.lerpTo(to.x, to.y, to.z, yr, xr, 3);
    }

    @Override public void handleTeleportEntity(ClientboundTeleportEntityPacket p) {
        Entity e = level.getEntity(p.getId());
        if (e == null) return;
        codecs.computeIfAbsent(p.getId(), k -> new VecDeltaCodec()).setBase(new Vec3(p.getX(), p.getY(), p.getZ()));
        e.lerpTo(p.getX(), p.getY(), p.getZ(), p.getyRot() * 360f / 256f, p.getxRot() * 360f / 256f, 3);
    }

    @Override public void handleRotateHead(ClientboundRotateHeadPacket p) {
        Entity e = p.getEntity(level);
        if (e != null) e.setYHeadRot(p.getYHeadRot() * 360f / 256f);
    }

    @Override public void handleSetEntityMotion(ClientboundSetEntityMotionPacket p) {
        Entity e = level.getEntity(p.getId());
        if (e != null) e.setDeltaMovement(p.getXa(), p.getYa(), p.getZa());
    }

    @Override public void handleSetEntityData(ClientboundSetEntityDataPacket p) {
        Entity e = level.getEntity(p.id());
        if (e != null) e.getEntityData().assignValues(p.packedItems());
    }

    /**
     * Ignored, unlike Minecraft, which swings an arm, wakes the entity or spawns critical-hit
     * particles.
     */
    @Override public void handleAnimate(ClientboundAnimatePacket p) {}

    /**
     * Ignored, unlike Minecraft, which passes the event id to the entity's handleEntityEvent.
     */
    @Override public void handleEntityEvent(ClientboundEntityEventPacket p) {}

    /**
     * Ignored, so riding is not set up, unlike Minecraft, which mounts the listed passengers on
     * the vehicle.
     */
    @Override public void handleSetPassengers(ClientboundSetPassengersPacket p) {}

    @Override public void handleSetEquipment(ClientboundSetEquipmentPacket p) {
        if (level.getEntity(p.getEntity()) instanceof LivingEntity le) {
            for (var s : p.getSlots()) le.setItemSlot(s.getFirst(), s.getSecond());
        }
    }

    @Override public void handleBlockUpdate(ClientboundBlockUpdatePacket p) { level.setBlock(p.getPos(), p.getBlockState(), 19); }

    @Override public void handleSectionBlocksUpdate(ClientboundSectionBlocksUpdatePacket p) {
        p.runUpdates((pos, state) -> level.setBlock(pos, state, 19));
    }

    @Override public void handleLightUpdate(ClientboundLightUpdatePacket p) {
        ClientboundLightUpdatePacketData d = p.getLightData();
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        ChunkPos pos = new ChunkPos(p.getX(), p.getZ());
        level.queueLightUpdate(() -> {
            apply(light, LightLayer.SKY, pos, d.getSkyYMask(), d.getEmptySkyYMask(), d.getSkyUpdates().iterator());
            apply(light, LightLayer.BLOCK, pos, d.getBlockYMask(), d.getEmptyBlockYMask(), d.getBlockUpdates().iterator());
        });
    }

    private static void apply(LevelLightEngine light, LightLayer layer, ChunkPos pos, BitSet with, BitSet empty, Iterator<byte[]> data) {
        for (int i = 0; i < Math.max(with.length(), empty.length()); i++) {
            SectionPos sp = SectionPos.of(pos, light.getMinLightSection() + i);
            if (with.get(i)) light.setData(layer, sp, new DataLayer(data.next().clone()));
            else if (empty.get(i)) light.setData(layer, sp, null);
        }
    }

    @Override public void handleBlockEntityData(ClientboundBlockEntityDataPacket p) {
        BlockEntity be = level.getBlockEntity(p.getPos());
        if (be != null && be.getType() == p.getType()) be.data = p.getTag().copy();
    }

    /**
     * Ignored, unlike Minecraft, which runs the block's event through level.blockEvent, as pistons
     * and chests use.
     */
    @Override public void handleBlockEvent(ClientboundBlockEventPacket p) {}

    @Override public void handleSetTime(ClientboundSetTimePacket p) { level.setTime(p.getGameTime(), p.getDayTime()); }

    /**
     * Ignored, unlike Minecraft, which applies the event, such as rain starting or stopping or a
     * game mode change.
     */
    @Override public void handleGameEvent(ClientboundGameEventPacket p) {}

    @Override public void handleBundle(ClientboundBundlePacket p) {
        for (Packet<? super ClientGamePacketListener> sub : p.subPackets()) sub.handle(this);
    }

    /**
     * Ignored, so no mod payload reaches a handler, unlike NeoForge, which dispatches it to the
     * handler registered for its type.
     */
    @Override public void handleCustomPayload(ClientboundCustomPayloadPacket p) {}

    @Override public void handleSystemChat(ClientboundSystemChatPacket p) {
        // The message is shown before the event is posted, so a listener that cancels or changes
        // it has no effect, unlike NeoForge, where the event comes first and can suppress or
        // replace the message.
        minecraft.chat(p.content());
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(p.content()));
    }
}
