package com.bl.resourcepacksettings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted per-pack texture exclusions, stored as JSON in the config folder:
 *
 * <pre>{
 *   "vanilla": ["minecraft:textures/block/dirt.png", "minecraft:textures/block/grass_block_top.png"],
 *   "file/some.zip": ["somemod:textures/item/thing.png"]
 * }</pre>
 *
 * Packs with no disabled textures have no entry.
 */
public final class RpsConfig
{
    /**
     * The exclusion file sits directly in the Fabric config folder.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("resourcepacksettings.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A TypeToken carries the generic Map<String, List<String>> type, which Gson cannot recover
     * from a plain class.
     */
    private static final Type FORMAT = new TypeToken<Map<String, List<String>>>() {}.getType();

    /**
     * packId -> disabled resource-id strings.
     */
    private static final Map<String, Set<String>> DISABLED = new ConcurrentHashMap<>();

    // General manager options (auto-fix, UI size, grid mode), kept in a sibling file so the exclusion file above keeps its
    // plain packId -> ids format.
    private static final Path OPTIONS = FabricLoader.getInstance().getConfigDir().resolve("resourcepacksettings-options.json");
    /**
     * Gson reads numbers in an Object-valued map as Double by default, so uiSize comes back as
     * 50.0 and is narrowed in loadOptions.
     */
    private static final Type OPTIONS_FORMAT = new TypeToken<Map<String, Object>>() {}.getType();

    /**
     * Defaults. loadOptions resets to these same values before each read.
     */
    private static volatile boolean autoFix = true;
    private static volatile int uiSize = 50;
    private static volatile boolean gridMode = false;

    private RpsConfig()
    {
    }

    /**
     * Loads the config from disk. Any failure is logged instead of thrown.
     */
    public static void load()
    {
        // Cleared first so entries removed from disk do not linger. A read failure therefore
        // leaves nothing disabled.
        DISABLED.clear();
        // Options load even when the exclusion file is absent.
        loadOptions();
        if (!Files.isRegularFile(FILE))
        {
            return;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8))
        {
            Map<String, List<String>> raw = GSON.fromJson(reader, FORMAT);
            if (raw == null)
            {
                return;
            }

            raw.forEach((packId, textures) ->
            {
                // Null or empty lists are dropped, keeping the rule that every stored pack has at
                // least one disabled id.
                if (packId == null || textures == null || textures.isEmpty())
                {
                    return;
                }

                DISABLED.put(packId, ConcurrentHashMap.newKeySet());
                DISABLED.get(packId).addAll(textures);
            });
        }
        catch (Exception e)
        {
            ResourcePackSettingsClient.LOGGER.error("Failed to read {}, starting from defaults", FILE, e);
        }
    }

    /**
     * Persists the current config, writing {@code {}} when everything has been re-enabled.
     */
    public static void save()
    {
        // Sorted keys plus sorted ids make the file's content depend only on the data, not on set
        // or map order.
        Map<String, List<String>> raw = new TreeMap<>();
        DISABLED.forEach((packId, textures) ->
        {
            if (!textures.isEmpty())
            {
                List<String> sorted = new ArrayList<>(textures);
                sorted.sort(null);
                raw.put(packId, sorted);
            }
        });

        try
        {
            Files.createDirectories(FILE.getParent());
            // Rewrites the whole file. With nothing disabled, the map is empty and the file
            // becomes {}.
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8))
            {
                GSON.toJson(raw, FORMAT, writer);
            }
        }
        catch (IOException e)
        {
            ResourcePackSettingsClient.LOGGER.error("Failed to write {}", FILE, e);
        }
    }

    public static Set<String> disabledFor(String packId)
    {
        Set<String> textures = DISABLED.get(packId);
        // A copy, so callers cannot change the stored set and later changes do not show in the
        // result.
        return textures == null ? Set.of() : Set.copyOf(textures);
    }

    /**
     * Replaces {@code packId}'s disabled set in memory, dropping the entry when nothing is disabled any more.
     * Call {@link #save} to persist.
     */
    public static void setDisabledFor(String packId, Collection<String> textures)
    {
        // An empty collection removes the entry, keeping packs with nothing disabled out of the
        // map and the file.
        if (textures.isEmpty())
        {
            DISABLED.remove(packId);
            return;
        }

        // Copied into a new concurrent set, so the caller's collection is not kept.
        Set<String> set = ConcurrentHashMap.newKeySet();
        set.addAll(textures);
        DISABLED.put(packId, set);
    }

    public static boolean autoFix()
    {
        return autoFix;
    }

    /**
     * Changes the value in memory and persists it to the sibling options file.
     */
    public static void setAutoFix(boolean value)
    {
        autoFix = value;
        // saveOptions writes all three options, so an unsaved uiSize change is persisted here too.
        saveOptions();
    }

    public static int uiSize()
    {
        return uiSize;
    }

    /**
     * Changes the value in memory only and doesn't write anything.
     */
    public static void setUiSize(int value)
    {
        uiSize = value;
    }

    /**
     * Persists the current options, including the UI size.
     */
    public static void saveUiSize()
    {
        saveOptions();
    }

    public static boolean gridMode()
    {
        return gridMode;
    }

    public static void setGridMode(boolean value)
    {
        gridMode = value;
        saveOptions();
    }

    private static void loadOptions()
    {
        // Reset before reading, so a missing file or key falls back to these values.
        autoFix = true;
        uiSize = 50;
        gridMode = false;
        if (!Files.isRegularFile(OPTIONS))
        {
            return;
        }

        try (Reader reader = Files.newBufferedReader(OPTIONS, StandardCharsets.UTF_8))
        {
            Map<String, Object> raw = GSON.fromJson(reader, OPTIONS_FORMAT);
            if (raw == null)
            {
                return;
            }

            // A value of the wrong JSON type is ignored and the default kept.
            if (raw.get("autoFix") instanceof Boolean autoFixValue)
            {
                autoFix = autoFixValue;
            }

            if (raw.get("uiSize") instanceof Number uiSizeValue)
            {
                // Truncates toward zero, e.g. 50.0 gives 50 and 50.7 gives 50.
                uiSize = uiSizeValue.intValue();
            }

            if (raw.get("gridMode") instanceof Boolean gridModeValue)
            {
                gridMode = gridModeValue;
            }
        }
        catch (Exception e)
        {
            ResourcePackSettingsClient.LOGGER.error("Failed to read {}", OPTIONS, e);
        }
    }

    private static void saveOptions()
    {
        // A TreeMap writes the keys in a fixed order: autoFix, gridMode, uiSize.
        Map<String, Object> raw = new TreeMap<>();
        raw.put("autoFix", autoFix);
        raw.put("uiSize", uiSize);
        raw.put("gridMode", gridMode);

        try
        {
            Files.createDirectories(OPTIONS.getParent());
            try (Writer writer = Files.newBufferedWriter(OPTIONS, StandardCharsets.UTF_8))
            {
                GSON.toJson(raw, OPTIONS_FORMAT, writer);
            }
        }
        catch (IOException e)
        {
            ResourcePackSettingsClient.LOGGER.error("Failed to write {}", OPTIONS, e);
        }
    }
}
