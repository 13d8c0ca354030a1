// Stand-in for Minecraft's com.mojang.blaze3d.platform.NativeImage, written from the mod's callers.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** A decoded image; pixels are ABGR as in the game. */
public class NativeImage implements AutoCloseable {
    private final int width, height;
    private final int[] pixels;

    /**
     * Ignores clear: the Java array always starts zeroed.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width; this.height = height; this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not an image");
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < out.height; y++)
            for (int x = 0; x < out.width; x++) {
                int argb = image.getRGB(x, y);
                out.pixels[y * out.width + x] = (argb & 0xFF00FF00) | (argb >> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        return out;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPixel(int x, int y) { return pixels[y * width + x]; }
    public void setPixel(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
    /**
     * Frees nothing, unlike the game's close, which releases native pixel memory.
     */
    @Override public void close() {}
}
