// Stand-in for Minecraft's ClientboundLightUpdatePacketData (not served by any registry): the sky and block light of
// chosen sections of a chunk, bit i being light section getMinLightSection() + i; sections with light send a copy of
// their 2048 bytes (in bit order), the others are marked empty.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLightUpdatePacketData {
    private final BitSet skyYMask = new BitSet(), blockYMask = new BitSet(), emptySkyYMask = new BitSet(),
            emptyBlockYMask = new BitSet();
    private final List<byte[]> skyUpdates = new ArrayList<>(), blockUpdates = new ArrayList<>();

    public ClientboundLightUpdatePacketData(ChunkPos pos, LevelLightEngine light, BitSet sky, BitSet block) {
        prepare(pos, light, LightLayer.SKY, sky, skyYMask, emptySkyYMask, skyUpdates);
        prepare(pos, light, LightLayer.BLOCK, block, blockYMask, emptyBlockYMask, blockUpdates);
    }

    private static void prepare(ChunkPos pos, LevelLightEngine light, LightLayer layer, BitSet wanted, BitSet mask,
            BitSet empty, List<byte[]> updates) {
        for (int i = wanted.nextSetBit(0); i >= 0; i = wanted.nextSetBit(i + 1)) {
            DataLayer d = light.getLayerListener(layer).getDataLayerData(SectionPos.of(pos, light.getMinLightSection() + i));
            // A section with no data layer is marked empty here; Minecraft leaves both its bits
            // clear.
            if (d != null && !d.isEmpty()) {
                mask.set(i);
                updates.add(d.getData().clone());
            } else {
                empty.set(i);
            }
        }
    }

    public BitSet getSkyYMask() { return skyYMask; }

    public BitSet getEmptySkyYMask() { return emptySkyYMask; }

    public List<byte[]> getSkyUpdates() { return skyUpdates; }

    public BitSet getBlockYMask() { return blockYMask; }

    public BitSet getEmptyBlockYMask() { return emptyBlockYMask; }

    public List<byte[]> getBlockUpdates() { return blockUpdates; }
}
