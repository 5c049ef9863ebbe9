// Stand-in for Distant Horizons' DhApi (not served by any registry): the API objects DH fills in once it is up.
package com.seibel.distanthorizons.api;

import com.seibel.distanthorizons.api.objects.DhApiResult;

public final class DhApi {
    private DhApi() {}

    public interface RenderProxy {
        /** Forgets every uploaded section, so all are built and uploaded again. */
        DhApiResult<Boolean> clearRenderDataCache();

        /** Where the LOD starts, in blocks from the camera. */
        float getNearClipPlaneDistanceInBlocks(float partialTicks);
    }

    public static final class Delayed {
        private Delayed() {}

        /** Set when the DH stand-in starts. */
        public static RenderProxy renderProxy;
    }
}
