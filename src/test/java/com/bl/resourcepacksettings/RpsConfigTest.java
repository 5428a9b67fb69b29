/*
 * Checks the two config files of RpsConfig. The exclusions file is saved sorted, leaves out empty
 * packs and reads back. The options file holds autoFix, gridMode and uiSize. Each test starts with
 * both files deleted and a fresh load.
 */
package com.bl.resourcepacksettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.fabricmc.loader.api.FabricLoader;

class RpsConfigTest
{
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("resourcepacksettings.json");
    private static final Path OPTIONS = FabricLoader.getInstance().getConfigDir().resolve("resourcepacksettings-options.json");

    @BeforeEach
    void startFromNoConfig() throws IOException
    {
        Files.deleteIfExists(FILE);
        Files.deleteIfExists(OPTIONS);
        // A load with neither file present gives the default state that each test expects to start
        // from.
        RpsConfig.load();
    }

    /**
     * The file's text without white space.
     */
    private static String read(Path file) throws IOException
    {
        // White space is removed so the checks do not depend on how the JSON is printed.
        return Files.readString(file).replaceAll("\\s", "");
    }

    @Test
    void exclusionsSurviveSaveAndLoad()
    {
        RpsConfig.setDisabledFor("vanilla", List.of("minecraft:textures/block/dirt.png"));
        // setDisabledFor takes a Set here and a List above.
        RpsConfig.setDisabledFor("file/some.zip", Set.of("somemod:textures/item/thing.png"));
        RpsConfig.save();
        RpsConfig.load();

        assertEquals(Set.of("minecraft:textures/block/dirt.png"), RpsConfig.disabledFor("vanilla"));
        assertEquals(Set.of("somemod:textures/item/thing.png"), RpsConfig.disabledFor("file/some.zip"));
    }

    @Test
    void exclusionFileIsSortedAndLeavesOutEmptyPacks() throws IOException
    {
        RpsConfig.setDisabledFor("vanilla", List.of("minecraft:b", "minecraft:a"));
        RpsConfig.setDisabledFor("file/a", List.of("minecraft:c"));
        RpsConfig.save();
        // Pack ids and the ids inside each pack come out sorted, for example file/a before vanilla
        // and minecraft:a before minecraft:b.
        assertEquals("{\"file/a\":[\"minecraft:c\"],\"vanilla\":[\"minecraft:a\",\"minecraft:b\"]}", read(FILE));

        // An empty list clears the pack, so disabledFor then gives an empty set.
        RpsConfig.setDisabledFor("vanilla", List.of());
        assertEquals(Set.of(), RpsConfig.disabledFor("vanilla"));
        RpsConfig.setDisabledFor("file/a", List.of());
        RpsConfig.save();
        // Packs with nothing disabled are left out, so two cleared packs save as {}.
        assertEquals("{}", read(FILE));

        // An unreadable file is logged and leaves nothing disabled.
        RpsConfig.setDisabledFor("file/a", List.of("minecraft:c"));
        // This JSON is cut short; after the load the entry set just before is gone too.
        Files.writeString(FILE, "{\"file/a\": [");
        RpsConfig.load();
        assertEquals(Set.of(), RpsConfig.disabledFor("file/a"));
    }

    @Test
    void optionsPersistAndUiSizeOnlyWhenSaved()
    {
        RpsConfig.setAutoFix(false);
        RpsConfig.setGridMode(true);
        // setUiSize alone is not written to disk, so after the load uiSize is back to 50, while
        // the two setters before it kept their values.
        RpsConfig.setUiSize(70);
        RpsConfig.load();
        assertFalse(RpsConfig.autoFix());
        assertTrue(RpsConfig.gridMode());
        assertEquals(50, RpsConfig.uiSize());

        RpsConfig.setUiSize(70);
        // saveUiSize writes the size, so 70 survives the load.
        RpsConfig.saveUiSize();
        RpsConfig.load();
        assertEquals(70, RpsConfig.uiSize());
    }

    @Test
    void optionOfWrongTypeKeepsDefaultAndSizeTruncates() throws IOException
    {
        // Wrong JSON types keep the defaults (autoFix true, gridMode false), and 80.7 is cut to
        // 80, not rounded.
        Files.writeString(OPTIONS, "{\"autoFix\": \"no\", \"gridMode\": 1, \"uiSize\": 80.7}");
        RpsConfig.load();

        assertTrue(RpsConfig.autoFix());
        assertFalse(RpsConfig.gridMode());
        assertEquals(80, RpsConfig.uiSize());
    }
}
