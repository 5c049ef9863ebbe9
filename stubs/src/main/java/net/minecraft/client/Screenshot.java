// Stand-in for Minecraft's Screenshot (not served by any registry): saves the frame of a RenderTarget as a PNG under screenshots/.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

public class Screenshot {
    private Screenshot() {}

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> callback) {
        File dir = new File(gameDirectory, "screenshots");
        // Opaque, as a window's frame is.
        BufferedImage rgb = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, target.width, target.height, target.pixels(), 0, target.width);
        try {
            dir.mkdirs();
            ImageIO.write(rgb, "png", new File(dir, name));
            callback.accept(Component.literal("Saved screenshot as " + name));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
