/*
 * Exercises PackImageSession on packs built in a temporary folder. It checks which files the
 * session lists as images or as other files, and how it labels and orders them. It also covers the
 * reference graph built from model and blockstate JSON, the probe for another loaded pack with the
 * same id, and previews with their limits. Most tests load the pack alone and open a session on
 * it, while the fallback test loads a base pack below the top one.
 */
package com.bl.resourcepacksettings;

import static com.bl.resourcepacksettings.TestPacks.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bl.resourcepacksettings.PackImageSession.PackImage;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

class PackImageSessionTest
{
    private static final String STONE = "minecraft:textures/block/stone.png";
    private static final String MODEL = "minecraft:models/block/stone.json";
    private static final String BLOCKSTATE = "minecraft:blockstates/stone.json";

    /**
     * JUnit gives each test a new empty folder, so files from one test never reach another.
     */
    @TempDir
    Path dir;

    /**
     * Loads the pack over the folders as the only pack and opens a session on it.
     */
    private static PackImageSession open(Path... roots)
    {
        // Each root becomes its own filtered source under the same pack id, so a second root acts
        // as an overlay of the first.
        Pack pack = TestPacks.pack("file/test", roots);
        // Loading also builds a new Minecraft instance, which replaces the resource manager of the
        // previous test.
        TestPacks.load(pack);
        return PackImageSession.open(pack);
    }

    private static List<String> ids(List<PackImage> files)
    {
        return files.stream().map(file -> file.id().toString()).toList();
    }

    @Test
    void listsImagesAndOtherFiles() throws IOException
    {
        TestPacks.png(this.dir, STONE, 16, 16);
        TestPacks.write(this.dir, MODEL, "{}");
        try (PackImageSession session = open(this.dir))
        {
            // A PNG becomes an image whose label drops .png, while its path keeps it.
            assertEquals(List.of(new PackImage(id(STONE), "stone", "textures/block/stone.png")), session.images());
            // Other files keep their extension in the label, for example stone.json.
            assertEquals(List.of(new PackImage(id(MODEL), "stone.json", "models/block/stone.json")), session.others());
            // byId finds other files as well as images and returns an equal record.
            assertEquals(session.others().get(0), session.byId(id(MODEL)));
        }
    }

    @Test
    void listingRules() throws IOException
    {
        Path overlay = this.dir.resolve("overlay");
        TestPacks.png(this.dir, STONE, 16, 16);
        TestPacks.png(overlay, STONE, 16, 16);
        // This is the same path in another namespace, so the order shows that path sorts before
        // namespace.
        TestPacks.png(this.dir, "abc:textures/block/stone.png", 16, 16);
        // The path textures/a.png sorts before textures/block/..., so this file comes first even
        // though minecraft sorts after abc.
        TestPacks.png(this.dir, "minecraft:textures/a.png", 16, 16);
        TestPacks.write(this.dir, "minecraft:textures/block/stone.png.mcmeta", "{}");
        // An mcmeta with no PNG beside it is kept as an other file.
        TestPacks.write(this.dir, "minecraft:textures/block/lone.png.mcmeta", "{}");
        TestPacks.write(this.dir, "minecraft:sounds.json", "{}");
        // This file sits outside the scanned folders, so byId gives null for it below.
        TestPacks.write(this.dir, "minecraft:other/notes.txt", "not scanned");
        try (PackImageSession session = open(this.dir, overlay))
        {
            // Sorted by path, then namespace; the id in both base and overlay once.
            assertEquals(List.of("minecraft:textures/a.png", "abc:textures/block/stone.png", STONE), ids(session.images()));
            // The mcmeta beside its PNG is not listed, the lone one is; the root sounds.json is.
            assertEquals(List.of("minecraft:sounds.json", "minecraft:textures/block/lone.png.mcmeta"), ids(session.others()));
            assertEquals("lone.png.mcmeta", session.others().get(1).fileName());
            assertNull(session.byId(id("minecraft:other/notes.txt")));
        }

        // A pack whose open() yields no source gives a null session.
        assertNull(PackImageSession.open(new Pack("file/empty", Stream::empty)));
    }

    @Test
    void referenceGraphLinksBlockstateModelAndTexture() throws IOException
    {
        TestPacks.png(this.dir, STONE, 16, 16);
        // The short form "block/stone" resolves to minecraft:textures/block/stone.png, as the
        // first assertion shows.
        TestPacks.write(this.dir, MODEL, "{\"textures\": {\"all\": \"block/stone\"}}");
        TestPacks.write(this.dir, BLOCKSTATE, "{\"variants\": {\"\": {\"model\": \"minecraft:block/stone\"}}}");
        try (PackImageSession session = open(this.dir))
        {
            assertEquals(Set.of(id(STONE)), session.referencesOf(id(MODEL)));
            // The blockstate reaches the texture only through the model, yet it counts as a
            // referencer, so referencersOf follows the chain upward.
            assertEquals(Set.of(id(MODEL), id(BLOCKSTATE)), session.referencersOf(id(STONE)));
            // For the model in the middle, relatedTo joins what it references with what references
            // it.
            assertEquals(Set.of(id(STONE), id(BLOCKSTATE)), session.relatedTo(id(MODEL)));
        }
    }

    @Test
    void referenceGraphRules() throws IOException
    {
        StringBuilder eleven = new StringBuilder("{\"textures\": {");
        // i runs from 0 to 10, so the eleven.json model names 11 textures that are all in the
        // pack.
        for (int i = 0; i <= 10; i++)
        {
            TestPacks.png(this.dir, "minecraft:textures/block/t" + i + ".png", 1, 1);
            eleven.append(i == 0 ? "" : ", ").append("\"t").append(i).append("\": \"block/t").append(i).append('"');
        }
        TestPacks.write(this.dir, "minecraft:models/block/eleven.json", eleven + "}}");
        // "#t0" points to another texture key and block/missing has no file, so only block/t0
        // gives an edge.
        TestPacks.write(this.dir, MODEL, "{\"textures\": {\"all\": \"#t0\", \"side\": \"block/missing\", \"top\": \"block/t0\"}}");
        try (PackImageSession session = open(this.dir))
        {
            // A #name and an id not in the pack give no edge; a JSON naming 11 in-pack ids gives none.
            assertEquals(Set.of(id("minecraft:textures/block/t0.png")), session.referencesOf(id(MODEL)));
            assertEquals(Set.of(), session.referencesOf(id("minecraft:models/block/eleven.json")));

            Identifier t0 = id("minecraft:textures/block/t0.png");
            // Once the graph is ready, the Now queries give the same sets as the plain ones.
            assertTrue(session.isGraphReady());
            assertEquals(session.relatedTo(t0), session.relatedToNow(t0));
            assertEquals(session.referencersOf(t0), session.referencersOfNow(t0));
            // The model is the only referencer of t0, because eleven.json names it too but adds no
            // edge.
            assertEquals(Set.of(id(MODEL)), session.referencersOfNow(t0));
        }
    }

    @Test
    void fallbackProbeFindsAnotherPackWithTheId() throws IOException
    {
        TestPacks.png(this.dir.resolve("base"), STONE, 16, 16);
        TestPacks.png(this.dir.resolve("top"), STONE, 16, 16);
        TestPacks.png(this.dir.resolve("top"), "minecraft:textures/block/dirt.png", 16, 16);
        Pack top = TestPacks.pack("file/top", this.dir.resolve("top"));
        // Stone is in both packs and dirt is only in the top one; base is loaded below top.
        TestPacks.load(TestPacks.pack("file/base", this.dir.resolve("base")), top);
        try (PackImageSession session = PackImageSession.open(top))
        {
            // Stone has a fallback because the loaded base pack also has that id, while dirt
            // exists in top alone.
            assertTrue(session.hasFallbackProvider(session.byId(id(STONE))));
            assertFalse(session.hasFallbackProvider(session.byId(id("minecraft:textures/block/dirt.png"))));
        }
    }

    @Test
    void previewsOfReadableImagesUpTo2048() throws IOException
    {
        TestPacks.png(this.dir, STONE, 16, 16);
        // A width of 2049 is one pixel over the 2048 limit the test checks, so this image gets no
        // preview even though it decodes.
        TestPacks.png(this.dir, "minecraft:textures/block/wide.png", 2049, 1);
        // Text saved under a .png name does not decode.
        TestPacks.write(this.dir, "minecraft:textures/block/broken.png", "not a png");
        try (PackImageSession session = open(this.dir))
        {
            PackImage stone = session.byId(id(STONE));
            // Width stays 0 until previewTexture is asked for, so the preview is built on that
            // call.
            assertEquals(0, session.previewWidth(stone));
            Identifier texture = session.previewTexture(stone);
            // Previews are registered in the mod's own namespace under preview/.
            assertEquals("resourcepacksettings", texture.getNamespace());
            assertTrue(texture.getPath().startsWith("preview/"));
            assertEquals(16, session.previewWidth(stone));
            assertEquals(16, session.previewHeight(stone));

            for (String bad : List.of("minecraft:textures/block/wide.png", "minecraft:textures/block/broken.png"))
            {
                PackImage image = session.byId(id(bad));
                // A failed preview gives a null texture and keeps both sizes at 0.
                assertNull(session.previewTexture(image));
                assertEquals(0, session.previewWidth(image));
                assertEquals(0, session.previewHeight(image));
            }
        }
    }
}
