package com.bl.resourcepacksettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.api.ClientModInitializer;

/**
 * The mod's start: Fabric calls {@link #onInitializeClient} once when the client starts.
 */
public final class ResourcePackSettingsClient implements ClientModInitializer
{
    /**
     * The mod's one logger, named after the mod id.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("resourcepacksettings");

    @Override
    public void onInitializeClient()
    {
        // Loaded before the game opens any pack, so the first load already hides the disabled files.
        RpsConfig.load();
    }
}
