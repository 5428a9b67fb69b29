package net.minecraft.server.packs.repository;

import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.server.packs.PackResources;

/**
 * Stand-in for Minecraft's entry of the pack list, which opens its sources on request.
 */
public class Pack
{
    private final String id;
    private final Supplier<Stream<PackResources>> sources;

    public Pack(String id, Supplier<Stream<PackResources>> sources)
    {
        this.id = id;
        this.sources = sources;
    }

    public String getId()
    {
        return this.id;
    }

    /**
     * Fresh sources on each call: the first is the base, the rest are overlays.
     */
    public Stream<PackResources> open()
    {
        return this.sources.get();
    }
}
