package net.minecraft.server.packs;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Stand-in for Minecraft's pack made of a primary source and overlays: the last overlay that has an id serves it,
 * then the primary.
 */
public class OverlayedPackResources implements PackResources
{
    private final PackResources primary;
    private final List<PackResources> overlays;

    public OverlayedPackResources(PackResources primary, List<PackResources> overlays)
    {
        this.primary = primary;
        this.overlays = overlays;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id)
    {
        for (int i = this.overlays.size() - 1; i >= 0; i--)
        {
            IoSupplier<InputStream> supplier = this.overlays.get(i).getResource(type, id);
            if (supplier != null)
            {
                return supplier;
            }
        }
        return this.primary.getResource(type, id);
    }

    /**
     * Reports in serving order, so the first report of an id is the one that is served.
     */
    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output)
    {
        for (int i = this.overlays.size() - 1; i >= 0; i--)
        {
            this.overlays.get(i).listResources(type, namespace, path, output);
        }
        this.primary.listResources(type, namespace, path, output);
    }

    @Override
    public Set<String> getNamespaces(PackType type)
    {
        Set<String> namespaces = new TreeSet<>(this.primary.getNamespaces(type));
        this.overlays.forEach(overlay -> namespaces.addAll(overlay.getNamespaces(type)));
        return namespaces;
    }

    @Override
    public String packId()
    {
        return this.primary.packId();
    }

    @Override
    public void close()
    {
        this.primary.close();
        this.overlays.forEach(PackResources::close);
    }
}
