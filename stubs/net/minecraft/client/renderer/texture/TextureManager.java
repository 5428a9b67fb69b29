package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's texture manager: the registered textures by id.
 */
public class TextureManager
{
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public void register(Identifier id, AbstractTexture texture)
    {
        this.textures.put(id, texture);
    }

    /**
     * Forgets the texture and frees it.
     */
    public void release(Identifier id)
    {
        AbstractTexture texture = this.textures.remove(id);
        if (texture != null)
        {
            texture.close();
        }
    }
}
