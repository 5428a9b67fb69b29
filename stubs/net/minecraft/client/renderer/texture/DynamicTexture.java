package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Stand-in for Minecraft's texture made from an image in memory; it owns the image.
 */
public class DynamicTexture extends AbstractTexture
{
    private final NativeImage image;

    public DynamicTexture(Supplier<String> label, NativeImage image)
    {
        this.image = image;
    }

    @Override
    public void close()
    {
        this.image.close();
    }
}
