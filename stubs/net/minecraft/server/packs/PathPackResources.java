/*
 * Serves a pack from a folder, where a resource sits at root/type folder/namespace/path: lookups
 * give an opener only for an existing regular file, listings walk a subfolder and report each
 * valid id, and namespaces are the type folder's direct subfolders.
 */
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Stand-in for Minecraft's pack read from a folder: {@code <root>/assets/<namespace>/<path>}.
 */
public class PathPackResources implements PackResources
{
    private final String packId;
    private final Path root;

    public PathPackResources(String packId, Path root)
    {
        this.packId = packId;
        this.root = root;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id)
    {
        Path file = this.root.resolve(type.directory).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output)
    {
        Path namespaceDir = this.root.resolve(type.directory).resolve(namespace);
        Path dir = namespaceDir.resolve(path);
        if (!Files.isDirectory(dir))
        {
            return;
        }
        try (Stream<Path> files = Files.walk(dir))
        {
            files.filter(Files::isRegularFile).forEach(file ->
            {
                // Ids use '/' whatever the platform's separator; a name that is no valid id is skipped.
                Identifier id = Identifier.tryBuild(namespace, namespaceDir.relativize(file).toString().replace('\\', '/'));
                if (id != null)
                {
                    output.accept(id, () -> Files.newInputStream(file));
                }
            });
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type)
    {
        Set<String> namespaces = new TreeSet<>();
        Path dir = this.root.resolve(type.directory);
        if (Files.isDirectory(dir))
        {
            try (Stream<Path> children = Files.list(dir))
            {
                children.filter(Files::isDirectory).forEach(child -> namespaces.add(child.getFileName().toString()));
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }
        return namespaces;
    }

    @Override
    public String packId()
    {
        return this.packId;
    }

    @Override
    public void close()
    {
        // A folder holds no open handle.
    }
}
