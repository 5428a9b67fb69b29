package com.bl.resourcepacksettings;

import java.io.InputStream;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * One source of a pack as the game sees it: the ids that {@link RpsConfig} disables for the pack are hidden, so the game
 * falls back to the packs below. Everything else goes to the wrapped source.
 */
public final class FilteredPackResources implements PackResources
{
    /**
     * The pack's own source, disabled files included.
     */
    private final PackResources wrapped;

    public FilteredPackResources(PackResources wrapped)
    {
        this.wrapped = wrapped;
    }

    /**
     * The whole source behind a filtered one, so the manager still lists the disabled files; any other source as it is.
     */
    public static PackResources unwrap(PackResources resources)
    {
        return resources instanceof FilteredPackResources filtered ? filtered.wrapped : resources;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id)
    {
        // The disabled set is read on each call, so a change in the manager applies on the next resource reload.
        return RpsConfig.disabledFor(this.wrapped.packId()).contains(id.toString()) ? null : this.wrapped.getResource(type, id);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output)
    {
        Set<String> disabled = RpsConfig.disabledFor(this.wrapped.packId());
        this.wrapped.listResources(type, namespace, path, (id, supplier) ->
        {
            if (!disabled.contains(id.toString()))
            {
                output.accept(id, supplier);
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type)
    {
        return this.wrapped.getNamespaces(type);
    }

    @Override
    public String packId()
    {
        return this.wrapped.packId();
    }

    @Override
    public void close()
    {
        this.wrapped.close();
    }
}
