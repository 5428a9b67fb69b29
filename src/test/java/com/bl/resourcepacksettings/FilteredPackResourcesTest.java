/*
 * Checks that a file disabled for the top pack is served from the pack below it, and that the top
 * pack's own listing leaves it out. It also checks that a session opened on the top pack still
 * finds that file. Both packs are built from temporary folders and loaded bottom first.
 */
package com.bl.resourcepacksettings;

import static com.bl.resourcepacksettings.TestPacks.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.Resource;

class FilteredPackResourcesTest
{
    private static final String STONE = "minecraft:textures/block/stone.png";
    private static final String DIRT = "minecraft:textures/block/dirt.png";

    @Test
    void disabledFileComesFromThePackBelowButStaysListed(@TempDir Path dir) throws IOException
    {
        TestPacks.png(dir.resolve("base"), STONE, 16, 16);
        TestPacks.png(dir.resolve("top"), STONE, 16, 16);
        TestPacks.png(dir.resolve("top"), DIRT, 16, 16);
        // The id is given in its namespace:path text form, which is what FilteredPackResources
        // compares with id.toString().
        RpsConfig.setDisabledFor("file/top", List.of(STONE));
        Pack top = TestPacks.pack("file/top", dir.resolve("top"));
        TestPacks.load(TestPacks.pack("file/base", dir.resolve("base")), top);

        // The stack holds the base copy alone, because the top pack's filtered getResource returns
        // null for stone.
        assertEquals(List.of(new Resource("file/base")), Minecraft.getInstance().getResourceManager().getResourceStack(id(STONE)));
        assertEquals(List.of(new Resource("file/top")), Minecraft.getInstance().getResourceManager().getResourceStack(id(DIRT)));
        // The game's listing of the pack leaves the disabled file out too.
        List<Identifier> listed = new ArrayList<>();
        // listResources reports files at any depth under minecraft:textures, so dirt under
        // textures/block is found, while the filter drops stone before it reaches the output.
        top.open().forEach(source -> source.listResources(PackType.CLIENT_RESOURCES, "minecraft", "textures", (id, supplier) -> listed.add(id)));
        assertEquals(List.of(id(DIRT)), listed);

        try (PackImageSession session = PackImageSession.open(top))
        {
            // Unlike the game's view above, the session still finds the hidden file.
            assertNotNull(session.byId(id(STONE)));
        }
    }
}
