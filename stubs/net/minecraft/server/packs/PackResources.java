package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Stand-in for Minecraft's opened resource source of one pack.
 */
public interface PackResources
{
    /**
     * Opens one file, or null when the source does not have it.
     */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    /**
     * Reports every file under {@code namespace:path/}, at any depth.
     */
    void listResources(PackType type, String namespace, String path, ResourceOutput output);

    Set<String> getNamespaces(PackType type);

    String packId();

    void close();

    /**
     * Receives each listed file's id and opener.
     */
    interface ResourceOutput extends BiConsumer<Identifier, IoSupplier<InputStream>>
    {
    }
}
