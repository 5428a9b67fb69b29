package net.minecraft.server.packs.resources;

import java.io.IOException;

/**
 * Stand-in for Minecraft's supplier that may fail with an IOException, such as a resource's opener.
 */
@FunctionalInterface
public interface IoSupplier<T>
{
    T get() throws IOException;
}
