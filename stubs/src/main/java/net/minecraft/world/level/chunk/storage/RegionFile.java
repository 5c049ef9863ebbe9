// Stand-in for Minecraft's RegionFile (not served by any registry): an Anvil .mca file of 32x32 zlib-compressed chunks.
package net.minecraft.world.level.chunk.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import net.minecraft.world.level.ChunkPos;

import static java.nio.file.StandardOpenOption.*;

/**
 * Layout: sector 0 holds 1024 big-endian ints (sector offset << 8 | sector count), sector 1 the 1024 write
 * times in seconds; each chunk is 4-byte length + 1-byte compression (2 = zlib) + data, padded to 4 KiB sectors.
 */
public class RegionFile implements AutoCloseable {
    private static final int SECTOR = 4096, ZLIB = 2;
    private final FileChannel file;
    private final ByteBuffer header = ByteBuffer.allocateDirect(2 * SECTOR);
    private final IntBuffer offsets, timestamps;
    private final BitSet used = new BitSet();

    public RegionFile(RegionStorageInfo info, Path path, Path dir, boolean sync) throws IOException {
        file = FileChannel.open(path, sync ? Set.of(CREATE, READ, WRITE, DSYNC) : Set.of(CREATE, READ, WRITE));
        offsets = header.slice(0, SECTOR).asIntBuffer();
        timestamps = header.slice(SECTOR, SECTOR).asIntBuffer();
        if (file.size() < 2 * SECTOR) file.write(header, 0);   // new file: an empty table
        else file.read(header, 0);
        header.clear();
        used.set(0, 2);
        for (int i = 0; i < 1024; i++) {
            int o = offsets.get(i);
            if (o != 0) used.set(o >>> 8, (o >>> 8) + (o & 0xFF));
        }
    }

    private static int index(ChunkPos pos) { return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32; }

    public boolean hasChunk(ChunkPos pos) { return offsets.get(index(pos)) != 0; }

    /** The chunk's uncompressed NBT stream, or null when the chunk was never written. */
    public DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        int o = offsets.get(index(pos));
        if (o == 0) return null;
        ByteBuffer b = ByteBuffer.allocate((o & 0xFF) * SECTOR);
        file.read(b, (long) (o >>> 8) * SECTOR);
        b.flip();
        int length = b.getInt();
        if (b.get() != ZLIB) throw new IOException("unsupported chunk compression in " + pos);
        return new DataInputStream(new BufferedInputStream(new InflaterInputStream(
                new ByteArrayInputStream(b.array(), 5, length - 1))));
    }

    /** A stream for the chunk's NBT; closing it compresses and stores the chunk. */
    public DataOutputStream getChunkDataOutputStream(ChunkPos pos) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream() {
            @Override public void close() throws IOException { store(pos, buf, count); }
        };
        return new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(buffer)));
    }

    private void store(ChunkPos pos, byte[] data, int n) throws IOException {
        int sectors = (n + 5 + SECTOR - 1) / SECTOR;
        if (sectors > 255) throw new IOException("chunk " + pos + " too big for a region file");
        int i = index(pos), old = offsets.get(i);
        // The first run of free sectors long enough (the old copy stays until the new one is in place).
        int start = used.nextClearBit(2);
        while (used.nextSetBit(start) >= 0 && used.nextSetBit(start) < start + sectors)
            start = used.nextClearBit(used.nextSetBit(start));
        ByteBuffer b = ByteBuffer.allocate(sectors * SECTOR).putInt(n + 1).put((byte) ZLIB).put(data, 0, n);
        b.clear();
        while (b.hasRemaining()) file.write(b, (long) start * SECTOR + b.position());
        used.set(start, start + sectors);
        offsets.put(i, start << 8 | sectors);
        timestamps.put(i, (int) (System.currentTimeMillis() / 1000));
        file.write(header.slice(i * 4, 4), i * 4);
        file.write(header.slice(SECTOR + i * 4, 4), SECTOR + i * 4);
        if (old != 0) used.clear(old >>> 8, (old >>> 8) + (old & 0xFF));
    }

    @Override public void close() throws IOException { file.close(); }
}
