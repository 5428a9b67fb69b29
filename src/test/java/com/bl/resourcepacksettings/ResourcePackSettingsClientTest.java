/*
 * Writes a saved exclusions file into the config folder. It then starts the mod as Fabric would,
 * by reading the client entrypoint class name from fabric.mod.json, creating that class and
 * calling it. Finally it checks that the exclusion is loaded.
 */
package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

class ResourcePackSettingsClientTest
{
    @Test
    void fabricStartLoadsSavedExclusions() throws Exception
    {
        Path config = FabricLoader.getInstance().getConfigDir();
        Files.createDirectories(config);
        // The file maps each pack id to the list of ids disabled in it.
        Files.writeString(config.resolve("resourcepacksettings.json"), "{\"file/start\": [\"minecraft:textures/block/stone.png\"]}");

        // As Fabric does: the client entrypoint named in fabric.mod.json, created and called.
        JsonObject mod;
        try (Reader reader = new InputStreamReader(this.getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8))
        {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Only the first client entrypoint listed is created and called.
        String entrypoint = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();

        assertEquals(Set.of("minecraft:textures/block/stone.png"), RpsConfig.disabledFor("file/start"));
    }
}
