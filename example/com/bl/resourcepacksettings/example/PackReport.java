package com.bl.resourcepacksettings.example;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.bl.resourcepacksettings.FilteredPackResources;
import com.bl.resourcepacksettings.PackImageSession;
import com.bl.resourcepacksettings.PackImageSession.PackImage;
import com.bl.resourcepacksettings.ResourcePackSettingsClient;
import com.bl.resourcepacksettings.RpsConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The README's start. It does the host's part (Fabric starts the mod, the game loads the packs given as folders, bottom
 * first) and the manager screen's part (asks {@link PackImageSession} about the top pack), and prints one line per file.
 */
public final class PackReport
{
    private PackReport()
    {
    }

    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("Usage: PackReport PACK_DIR... (bottom first)");
            return;
        }

        List<Pack> packs = new ArrayList<>();
        for (String folder : args)
        {
            Path root = Path.of(folder).toAbsolutePath();
            String id = "file/" + root.getFileName();
            // In the game PackMixin wraps what open() hands out; no mixin weaver runs here, so it is done by hand.
            packs.add(new Pack(id, () -> Stream.<PackResources>of(new PathPackResources(id, root)).map(FilteredPackResources::new)));
        }

        // Fabric's part: the client entrypoint loads ./config.
        new ResourcePackSettingsClient().onInitializeClient();
        // The game's resource reload: every pack opened into the resource manager, bottom first.
        new Minecraft(new ResourceManager(packs.stream().flatMap(Pack::open).toList()));

        Pack top = packs.get(packs.size() - 1);
        try (PackImageSession session = PackImageSession.open(top))
        {
            if (session == null)
            {
                System.out.println("Could not open " + top.getId());
                return;
            }
            for (PackImage image : session.images())
            {
                Identifier texture = session.previewTexture(image);
                String preview = texture == null ? "no preview" : texture + " " + session.previewWidth(image) + "x" + session.previewHeight(image);
                System.out.println(describe(session, image) + " preview=" + preview);
            }
            for (PackImage file : session.others())
            {
                System.out.println(describe(session, file));
            }
        }
    }

    /**
     * What every line tells of one file: id, label, relations, fallback, disabled and the pack the game serves it from.
     */
    private static String describe(PackImageSession session, PackImage file)
    {
        List<Resource> stack = Minecraft.getInstance().getResourceManager().getResourceStack(file.id());
        return file.id() + " \"" + file.fileName() + "\""
                + " related=" + session.relatedTo(file.id())
                + " fallback=" + session.hasFallbackProvider(file)
                + " disabled=" + RpsConfig.disabledFor(session.packId()).contains(file.id().toString())
                + " servedFrom=" + (stack.isEmpty() ? "none" : stack.get(stack.size() - 1).sourcePackId());
    }
}
