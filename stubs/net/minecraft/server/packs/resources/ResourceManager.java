package net.minecraft.server.packs.resources;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

/**
 * Stand-in for Minecraft's client resource manager over the loaded sources, bottom first.
 */
public class ResourceManager
{
    private final List<PackResources> loaded;

    public ResourceManager(List<PackResources> loaded)
    {
        this.loaded = loaded;
    }

    /**
     * One entry per loaded source that has the id, bottom first; the last is the one the game uses.
     */
    public List<Resource> getResourceStack(Identifier id)
    {
        return this.loaded.stream()
                .filter(source -> source.getResource(PackType.CLIENT_RESOURCES, id) != null)
                .map(source -> new Resource(source.packId()))
                .toList();
    }
}
