package net.minecraft.client;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game client: its resource manager and texture manager, nothing else.
 */
public class Minecraft
{
    private static Minecraft instance;

    private final ResourceManager resourceManager;
    private final TextureManager textureManager = new TextureManager();

    /**
     * Becomes the instance that {@link #getInstance} returns, as the game's one client does.
     */
    public Minecraft(ResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
        instance = this;
    }

    public static Minecraft getInstance()
    {
        return instance;
    }

    public ResourceManager getResourceManager()
    {
        return this.resourceManager;
    }

    public TextureManager getTextureManager()
    {
        return this.textureManager;
    }
}
