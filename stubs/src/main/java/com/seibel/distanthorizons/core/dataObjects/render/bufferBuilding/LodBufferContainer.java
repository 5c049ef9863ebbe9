// Stand-in for Distant Horizons' LodBufferContainer (not served by any registry): a section's vertex buffers, kept instead of sent to a GPU.
package com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public final class LodBufferContainer {
    /** What is "on the GPU": the latest buffers per section. */
    public static final Map<Long, LodBufferContainer> UPLOADED = new HashMap<>();

    public final long pos;
    public final ArrayList<ByteBuffer> opaque, transparent;

    private LodBufferContainer(long pos, ArrayList<ByteBuffer> opaque, ArrayList<ByteBuffer> transparent) {
        this.pos = pos;
        this.opaque = opaque;
        this.transparent = transparent;
    }

    public static CompletableFuture<LodBufferContainer> tryMakeAndUploadBuffersAsync(long pos, Object level,
            ArrayList<ByteBuffer> opaque, ArrayList<ByteBuffer> transparent) {
        LodBufferContainer c = new LodBufferContainer(pos, opaque, transparent);
        UPLOADED.put(pos, c);
        return CompletableFuture.completedFuture(c);
    }
}
