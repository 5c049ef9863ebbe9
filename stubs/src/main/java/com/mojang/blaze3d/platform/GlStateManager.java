// Stand-in for Blaze3D's GlStateManager (not served by any registry): the GL state queries the mod makes on the bound texture.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

public final class GlStateManager {
    private GlStateManager() {}

    /** GL_TEXTURE_WIDTH (4096) / GL_TEXTURE_HEIGHT (4097) of the bound texture's level 0; 0 when none is bound. */
    public static int _getTexLevelParameter(int target, int level, int pname) {
        NativeImage img = RenderSystem.boundImage();
        if (img == null || level != 0) return 0;
        return pname == 4096 ? img.getWidth() : pname == 4097 ? img.getHeight() : 0;
    }
}
