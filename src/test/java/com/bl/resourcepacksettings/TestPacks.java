package com.bl.resourcepacksettings;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Small pack folders for the tests, opened and loaded as the game does it.
 */
final class TestPacks
{
    private TestPacks()
    {
    }

    static Identifier id(String id)
    {
        return Identifier.fromNamespaceAndPath(id.substring(0, id.indexOf(':')), id.substring(id.indexOf(':') + 1));
    }

    /**
     * The file of the resource id {@code namespace:path} in the pack folder, its folders made.
     */
    static Path file(Path root, String id) throws IOException
    {
        Path file = root.resolve("assets").resolve(id(id).getNamespace()).resolve(id(id).getPath());
        Files.createDirectories(file.getParent());
        return file;
    }

    static void write(Path root, String id, String text) throws IOException
    {
        Files.writeString(file(root, id), text);
    }

    static void png(Path root, String id, int width, int height) throws IOException
    {
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file(root, id).toFile());
    }

    /**
     * A pack over folders (the first the base, the rest overlays) whose sources are wrapped as PackMixin wraps them.
     */
    static Pack pack(String packId, Path... roots)
    {
        return new Pack(packId, () -> Arrays.stream(roots).map(root -> (PackResources) new FilteredPackResources(new PathPackResources(packId, root))));
    }

    /**
     * The game's resource reload: every pack opened into the resource manager, bottom first.
     */
    static void load(Pack... packs)
    {
        new Minecraft(new ResourceManager(Arrays.stream(packs).flatMap(Pack::open).toList()));
    }
}
