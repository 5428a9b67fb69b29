package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * Stand-in for Fabric Loader: only the config folder, {@code config} in the game folder (the working directory).
 */
public final class FabricLoader
{
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader()
    {
    }

    public static FabricLoader getInstance()
    {
        return INSTANCE;
    }

    public Path getConfigDir()
    {
        return Path.of("config").toAbsolutePath();
    }
}
