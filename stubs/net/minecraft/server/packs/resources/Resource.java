package net.minecraft.server.packs.resources;

/**
 * Stand-in for Minecraft's loaded resource; only the id of the pack it comes from.
 */
public record Resource(String sourcePackId)
{
}
