// Stand-in for Minecraft's ChunkMap (not served by any registry): what each player of a level is sent: the chunks in
// its view distance, the entities in them as they spawn, move and change, block and light changes, and the time.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.Vec3;

public class ChunkMap {
    private final ServerLevel level;
    private final Map<ServerPlayer, Set<Long>> sent = new LinkedHashMap<>();
    private final Map<Entity, Tracked> tracked = new IdentityHashMap<>();
    private final Map<Long, Set<BlockPos>> changes = new LinkedHashMap<>();

    /** A watched entity: who sees it and what they were last sent. */
    private static final class Tracked {
        final Set<ServerPlayer> watchers = new HashSet<>();
        final VecDeltaCodec codec = new VecDeltaCodec();
        byte yRot, xRot, head;
        Vec3 motion = Vec3.ZERO;
        int sinceTeleport;
    }

    ChunkMap(ServerLevel level) { this.level = level; }

    private int view() { return level.getServer().getViewDistance(); }

    void addPlayer(ServerPlayer p) {
        sent.put(p, new HashSet<>());
        sendChunks(p);
    }

    void removePlayer(ServerPlayer p) {
        sent.remove(p);
        for (Tracked t : tracked.values()) t.watchers.remove(p);
    }

    void blockChanged(BlockPos p) {
        changes.computeIfAbsent(SectionPos.asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4), k -> new LinkedHashSet<>()).add(p.immutable());
    }

    /** A chunk some player sees or will soon see. */
    boolean isNeeded(ChunkPos c) {
        for (ServerPlayer p : sent.keySet()) {
            ChunkPos at = p.chunkPosition();
            if (Math.max(Math.abs(at.x - c.x), Math.abs(at.z - c.z)) <= view() + 2) return true;
        }
        return false;
    }

    void tick() {
        broadcastChanges();
        for (ServerPlayer p : new ArrayList<>(sent.keySet())) sendChunks(p);
        trackEntities();
        if (level.getGameTime() % 20 == 0) {
            boolean day = level.getServer().getGameRules().getBoolean(GameRules.RULE_DAYLIGHT);
            for (ServerPlayer p : sent.keySet()) p.connection.send(new ClientboundSetTimePacket(level.getGameTime(), level.getDayTime(), day));
        }
    }

    private void toWatchers(long chunk, Packet<?> packet) {
        sent.forEach((p, s) -> {
            if (s.contains(chunk)) p.connection.send(packet);
        });
    }

    /** Block changes of the tick, one packet per section, then the light they changed. */
    private void broadcastChanges() {
        for (Map.Entry<Long, Set<BlockPos>> e : changes.entrySet()) {
            SectionPos sp = SectionPos.of(e.getKey());
            long chunk = ChunkPos.asLong(sp.x(), sp.z());
            List<BlockPos> ps = new ArrayList<>(e.getValue());
            if (ps.size() == 1) {
                toWatchers(chunk, new ClientboundBlockUpdatePacket(ps.get(0), level.getBlockState(ps.get(0))));
            } else {
                short[] packed = new short[ps.size()];
                BlockState[] states = new BlockState[ps.size()];
                for (int i = 0; i < packed.length; i++) {
                    BlockPos p = ps.get(i);
                    packed[i] = (short) ((p.getX() & 15) << 8 | (p.getZ() & 15) << 4 | p.getY() & 15);
                    states[i] = level.getBlockState(p);
                }
                toWatchers(chunk, new ClientboundSectionBlocksUpdatePacket(sp, packed, states));
            }
            for (BlockPos p : ps) {
                BlockEntity be = level.getBlockEntity(p);
                if (be != null) toWatchers(chunk, ClientboundBlockEntityDataPacket.create(be));
            }
        }
        changes.clear();
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        Map<Long, BitSet> lit = new LinkedHashMap<>();
        for (long s : light.takeChanged()) {
            lit.computeIfAbsent(ChunkPos.asLong(SectionPos.x(s), SectionPos.z(s)), k -> new BitSet())
                    .set(SectionPos.y(s) - light.getMinLightSection());
        }
        lit.forEach((c, bits) -> toWatchers(c, new ClientboundLightUpdatePacket(new ChunkPos(ChunkPos.getX(c), ChunkPos.getZ(c)), light, bits, bits)));
    }

    /** New chunks in view, nearest first; chunks left well behind are forgotten. */
    private void sendChunks(ServerPlayer p) {
        Set<Long> s = sent.get(p);
        ChunkPos at = p.chunkPosition();
        int r = view();
        List<ChunkPos> want = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!s.contains(ChunkPos.asLong(at.x + dx, at.z + dz))) want.add(new ChunkPos(at.x + dx, at.z + dz));
            }
        }
        want.sort(Comparator.comparingInt(c -> (c.x - at.x) * (c.x - at.x) + (c.z - at.z) * (c.z - at.z)));
        LevelLightEngine light = level.getChunkSource().getLightEngine();
        for (ChunkPos c : want) {
            // Passing true loads or generates the chunk there and then, inside the tick. Minecraft
            // loads chunks in the background and sends them once they are ready.
            LevelChunk ch = level.getChunkSource().getChunk(c.x, c.z, true);
            p.connection.send(new ClientboundLevelChunkWithLightPacket(ch, light));
            s.add(c.toLong());
        }
        for (Long k : new ArrayList<>(s)) {
            int x = ChunkPos.getX(k), z = ChunkPos.getZ(k);
            if (Math.max(Math.abs(x - at.x), Math.abs(z - at.z)) > r + 1) {
                p.connection.send(new ClientboundForgetLevelChunkPacket(new ChunkPos(x, z)));
                s.remove(k);
            }
        }
    }

    private static byte angle(float deg) { return (byte) Mth.floor(deg * 256f / 360f); }

    /** Pairs entities with the players whose chunks hold them, and sends what changed every third tick. */
    private void trackEntities() {
        for (Entity e : level.getAllEntities()) {
            Tracked t = tracked.computeIfAbsent(e, k -> {
                Tracked n = new Tracked();
                n.codec.setBase(e.position());
                n.yRot = angle(e.getYRot());
                n.xRot = angle(e.getXRot());
                n.head = angle(e.getYHeadRot());
                n.motion = e.getDeltaMovement();
                return n;
            });
            if (e.isRemoved()) continue;
            long chunk = ChunkPos.asLong(e.getBlockX() >> 4, e.getBlockZ() >> 4);
            sent.forEach((p, s) -> {
                // Seeing an entity is tied to its chunk having been sent to the player. Minecraft
                // instead uses a tracking range set per entity type and capped by the view
                // distance.
                boolean sees = p != e && s.contains(chunk);
                if (sees && t.watchers.add(p)) pair(e, t, p);
                else if (!sees && t.watchers.remove(p)) p.connection.send(new ClientboundRemoveEntitiesPacket(e.getId()));
            });
            // A fixed interval of three ticks applies to every entity here, while in Minecraft
            // each entity type sets its own update interval.
            if (e.tickCount % 3 == 0) sendChanges(e, t);
            List<SynchedEntityData.DataValue<?>> dirty = e.getEntityData().packDirty();
            if (dirty != null) for (ServerPlayer p : t.watchers) p.connection.send(new ClientboundSetEntityDataPacket(e.getId(), dirty));
        }
        tracked.entrySet().removeIf(en -> {
            if (!en.getKey().isRemoved() && en.getKey().level() == level) return false;
            for (ServerPlayer p : en.getValue().watchers) p.connection.send(new ClientboundRemoveEntitiesPacket(en.getKey().getId()));
            return true;
        });
    }

    /** The spawn bundle: the entity, its non-default data and its gear. */
    private void pair(Entity e, Tracked t, ServerPlayer p) {
        List<Packet<? super ClientGamePacketListener>> b = new ArrayList<>();
        b.add(new ClientboundAddEntityPacket(e));
        var data = e.getEntityData().getNonDefaultValues();
        if (data != null) b.add(new ClientboundSetEntityDataPacket(e.getId(), data));
        if (e instanceof LivingEntity le) {
            List<Pair<EquipmentSlot, ItemStack>> gear = new ArrayList<>();
            for (EquipmentSlot s : EquipmentSlot.values()) if (!le.getItemBySlot(s).isEmpty()) gear.add(Pair.of(s, le.getItemBySlot(s)));
            if (!gear.isEmpty()) b.add(new ClientboundSetEquipmentPacket(e.getId(), gear));
        }
        p.connection.send(new ClientboundBundlePacket(b));
    }

    private void sendChanges(Entity e, Tracked t) {
        Vec3 pos = e.position();
        long xa = t.codec.encodeX(pos), ya = t.codec.encodeY(pos), za = t.codec.encodeZ(pos);
        byte yr = angle(e.getYRot()), xr = angle(e.getXRot());
        boolean moved = xa != 0 || ya != 0 || za != 0, turned = yr != t.yRot || xr != t.xRot;
        Packet<?> packet = null;
        if (moved && (Math.max(Math.abs(xa), Math.max(Math.abs(ya), Math.abs(za))) > Short.MAX_VALUE || ++t.sinceTeleport > 400)) {
            packet = new ClientboundTeleportEntityPacket(e);
            t.sinceTeleport = 0;
        } else if (moved && turned) {
            packet = new ClientboundMoveEntityPacket.PosRot(e.getId(), (short) xa, (short) ya, (short) za, yr, xr, e.onGround());
        } else if (moved) {
            packet = new ClientboundMoveEntityPacket.Pos(e.getId(), (short) xa, (short) ya, (short) za, e.onGround());
        } else if (turned) {
            packet = new ClientboundMoveEntityPacket.Rot(e.getId(), yr, xr, e.onGround());
        }
        if (moved) t.codec.setBase(pos);
        t.yRot = yr;
        t.xRot = xr;
        if (packet != null) for (ServerPlayer p : t.watchers) p.connection.send(packet);
        byte head = angle(e.getYHeadRot());
        if (head != t.head) {
            t.head = head;
            for (ServerPlayer p : t.watchers) p.connection.send(new ClientboundRotateHeadPacket(e, head));
        }
        if (!(e instanceof LivingEntity) && !(e instanceof ItemEntity) && e.getDeltaMovement().distanceToSqr(t.motion) > 1e-4) {
            t.motion = e.getDeltaMovement();
            for (ServerPlayer p : t.watchers) p.connection.send(new ClientboundSetEntityMotionPacket(e));
        }
    }
}
