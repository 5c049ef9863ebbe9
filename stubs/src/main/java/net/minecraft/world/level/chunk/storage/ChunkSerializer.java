// Stand-in for Minecraft's ChunkSerializer (not served by any registry): a chunk as the NBT of a region file
// (sections with palette-packed block states and biomes, block entities) and back.
package net.minecraft.world.level.chunk.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkSerializer {
    private ChunkSerializer() {}

    private static final Codec<PalettedContainer<BlockState>> STATES = PalettedContainer.codecRW(
            Block.BLOCK_STATE_REGISTRY, BlockState.CODEC, PalettedContainer.Strategy.SECTION_STATES, Blocks.AIR.defaultBlockState());

    private static Codec<PalettedContainer<Holder<Biome>>> biomes() {
        Registry<Biome> reg = BuiltInRegistries.BIOME;
        return PalettedContainer.codecRW(reg.asHolderIdMap(), reg.holderByNameCodec(), PalettedContainer.Strategy.SECTION_BIOMES,
                reg.getHolderOrThrow(Biomes.PLAINS));
    }

    public static CompoundTag write(Level level, LevelChunk c) {
        // Only position, status, sections and block entities are written here; Minecraft also
        // writes DataVersion, heightmaps, light, block and fluid ticks and more.
        CompoundTag t = new CompoundTag();
        t.putInt("xPos", c.getPos().x);
        t.putInt("yPos", c.getMinSection());
        t.putInt("zPos", c.getPos().z);
        t.putString("Status", "minecraft:full");
        ListTag sections = new ListTag();
        var biomeCodec = biomes();
        for (int i = 0; i < c.getSections().length; i++) {
            LevelChunkSection s = c.getSection(i);
            CompoundTag st = new CompoundTag();
            st.putByte("Y", (byte) c.getSectionYFromSectionIndex(i));
            st.put("block_states", STATES.encodeStart(NbtOps.INSTANCE, s.getStates()).getOrThrow());
            st.put("biomes", biomeCodec.encodeStart(NbtOps.INSTANCE, (PalettedContainer<Holder<Biome>>) s.getBiomes()).getOrThrow());
            sections.add(st);
        }
        t.put("sections", sections);
        ListTag bes = new ListTag();
        for (BlockEntity be : c.getBlockEntities().values()) bes.add(be.saveWithFullMetadata(level.registryAccess()));
        t.put("block_entities", bes);
        return t;
    }

    public static LevelChunk read(Level level, ChunkPos pos, CompoundTag t) {
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        var biomeCodec = biomes();
        ListTag list = t.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag st = list.getCompound(i);
            int index = st.getByte("Y") - level.getMinSection();
            if (index < 0 || index >= sections.length) continue;
            // A section without block_states or biomes makes parse fail and getOrThrow throw here,
            // where Minecraft falls back to air or plains for that part.
            sections[index] = new LevelChunkSection(STATES.parse(NbtOps.INSTANCE, st.get("block_states")).getOrThrow(),
                    biomeCodec.parse(NbtOps.INSTANCE, st.get("biomes")).getOrThrow());
        }
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] == null) sections[i] = new LevelChunkSection(BuiltInRegistries.BIOME.getHolderOrThrow(Biomes.PLAINS));
        }
        LevelChunk c = new LevelChunk(level, pos, sections);
        // Heightmaps are always recomputed from the blocks here, while Minecraft reads them from
        // the Heightmaps tag and primes only the missing ones.
        for (Heightmap.Types type : Heightmap.Types.values()) c.getOrCreateHeightmap(type).refresh();
        ListTag bes = t.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < bes.size(); i++) {
            CompoundTag b = bes.getCompound(i);
            BlockPos p = new BlockPos(b.getInt("x"), b.getInt("y"), b.getInt("z"));
            BlockEntity be = c.getBlockState(p).getBlock().newBlockEntity(p, c.getBlockState(p));
            if (be == null || !BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType()).equals(ResourceLocation.parse(b.getString("id")))) continue;
            for (String k : new String[]{"id", "x", "y", "z"}) b.remove(k);
            be.data = b;
            c.setBlockEntity(be);
        }
        return c;
    }
}
