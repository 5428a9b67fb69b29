/*
 * Keeps only the checks, the two parts, equality and the text form of a namespace:path id; the
 * game's id type offers more, such as ordering.
 */
package net.minecraft.resources;

import java.util.regex.Pattern;

/**
 * Stand-in for Minecraft's resource id ("namespace:path"); only what the mod calls.
 */
public final class Identifier
{
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path)
    {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * The id, or null when the namespace or path holds a character an id may not have.
     */
    public static Identifier tryBuild(String namespace, String path)
    {
        return NAMESPACE.matcher(namespace).matches() && PATH.matcher(path).matches() ? new Identifier(namespace, path) : null;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path)
    {
        Identifier id = tryBuild(namespace, path);
        if (id == null)
        {
            throw new IllegalArgumentException("Invalid id " + namespace + ":" + path);
        }
        return id;
    }

    public String getNamespace()
    {
        return this.namespace;
    }

    public String getPath()
    {
        return this.path;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Identifier id && this.namespace.equals(id.namespace) && this.path.equals(id.path);
    }

    @Override
    public int hashCode()
    {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString()
    {
        return this.namespace + ":" + this.path;
    }
}
