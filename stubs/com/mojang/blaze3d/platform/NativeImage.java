/*
 * Decodes with ImageIO into a heap image; close only drops the reference, while the game's image
 * frees native memory.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for Minecraft's decoded image in native memory, decoded here with ImageIO.
 */
public class NativeImage implements AutoCloseable
{
    private final int width;
    private final int height;
    private BufferedImage pixels;

    private NativeImage(BufferedImage pixels)
    {
        this.width = pixels.getWidth();
        this.height = pixels.getHeight();
        this.pixels = pixels;
    }

    public static NativeImage read(InputStream in) throws IOException
    {
        BufferedImage pixels = ImageIO.read(in);
        if (pixels == null)
        {
            throw new IOException("Not an image");
        }
        return new NativeImage(pixels);
    }

    public int getWidth()
    {
        return this.width;
    }

    public int getHeight()
    {
        return this.height;
    }

    @Override
    public void close()
    {
        this.pixels = null;
    }
}
