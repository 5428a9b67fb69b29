package net.minecraft.server.packs;

/**
 * Stand-in for Minecraft's pack type: the client's resources, kept under a pack's assets folder.
 */
public enum PackType
{
    CLIENT_RESOURCES("assets");

    /**
     * The folder of a pack that holds this type's namespaces.
     */
    final String directory;

    PackType(String directory)
    {
        this.directory = directory;
    }
}
