// Stand-in for Minecraft's ClientLevel (not served by any registry): the client's copy of the dimension it is in, fed
// by the packets of the integrated server.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private boolean daylightCycle = true;
    private final ArrayDeque<Runnable> lightUpdates = new ArrayDeque<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, typeOf(dimension), true);
    }

    @Override public ClientChunkCache getChunkSource() { return chunkSource; }

    @Override public Entity getEntity(int id) { return entities.get(id); }

    @Override public List<Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Override protected Iterable<Entity> allEntities() { return entities.values(); }

    public Iterable<Entity> entitiesForRendering() { return entities.values(); }

    public void addEntity(Entity e) { entities.put(e.getId(), e); }

    public void removeEntity(int id) {
        Entity e = entities.remove(id);
        if (e != null) e.discard();
    }

    /** The server's clock; a negative day time means the day cycle is stopped. */
    public void setTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = Math.abs(dayTime);
        this.daylightCycle = dayTime >= 0;
    }

    public void tickEntities() {
        gameTime++;
        if (daylightCycle) dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) e.tick();
    }

    /** Light that a packet brings is applied at the next frame, not when the packet is handled. */
    public void queueLightUpdate(Runnable update) { lightUpdates.add(update); }

    public void pollLightUpdates() {
        for (Runnable r; (r = lightUpdates.poll()) != null; ) r.run();
    }

    /** Light comes from the server here, so a changed block needs no local lighting. */
    @Override protected void onBlockChanged(BlockPos p, BlockState old, BlockState now) {}

    /** Marks the block for re-rendering (a no-op without a GPU); the mod's mixin listens here. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
}
