package net.minecraft.client.renderer.texture;

/**
 * Stand-in for Minecraft's GPU texture: something that holds memory until closed.
 */
public abstract class AbstractTexture implements AutoCloseable
{
    @Override
    public abstract void close();
}
