// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket (not served by any registry): a deep copy of a chunk
// taken when sent: its sections, its block entities' update tags, and the sky and block light of its light sections.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x, z;
    private final LevelChunkSection[] sections;
    private final List<BlockEntityInfo> blockEntities = new ArrayList<>();
    /** Indexed from the light engine's min light section; null where none is stored. */
    private final DataLayer[] skyLight, blockLight;

    public record BlockEntityInfo(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {}

    /**
     * Sections and light are kept as copied objects. Minecraft's packet serializes them into
     * bytes, and its constructor also takes two BitSets of the light sections to include.
     */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light) {
        x = chunk.getPos().x;
        z = chunk.getPos().z;
        LevelChunkSection[] src = chunk.getSections();
        sections = new LevelChunkSection[src.length];
        for (int i = 0; i < src.length; i++) sections[i] = src[i].copy();
        for (BlockEntity be : chunk.getBlockEntities().values())
            blockEntities.add(new BlockEntityInfo(be.getBlockPos(), be.getType(),
                    be.getUpdateTag(chunk.getLevel().registryAccess())));
        skyLight = light(chunk, light, LightLayer.SKY);
        blockLight = light(chunk, light, LightLayer.BLOCK);
    }

    private static DataLayer[] light(LevelChunk chunk, LevelLightEngine light, LightLayer layer) {
        int min = light.getMinLightSection();
        DataLayer[] out = new DataLayer[light.getMaxLightSection() - min];
        for (int i = 0; i < out.length; i++) {
            DataLayer d = light.getLayerListener(layer).getDataLayerData(SectionPos.of(chunk.getPos(), min + i));
            out[i] = d == null ? null : d.copy();
        }
        return out;
    }

    public int getX() { return x; }

    public int getZ() { return z; }

    public LevelChunkSection[] sections() { return sections; }

    public List<BlockEntityInfo> blockEntities() { return blockEntities; }

    public DataLayer[] skyLight() { return skyLight; }

    public DataLayer[] blockLight() { return blockLight; }

    @Override public void handle(ClientGamePacketListener l) { l.handleLevelChunkWithLight(this); }
}
