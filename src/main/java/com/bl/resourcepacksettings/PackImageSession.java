package com.bl.resourcepacksettings;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.OverlayedPackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Everything the manager needs about one pack's resource source: the list of every PNG and other resource file in it,
 * a lazy GPU preview of any of the PNGs, a reference graph between the files, and a lazy "is there another pack
 * behind this one" probe.
 */
public final class PackImageSession implements AutoCloseable
{
    /**
     * One PNG inside the pack: its resource id, its file-name leaf ("stone", not "stone.png") shown as the list label,
     * and its full pack-relative path ("textures/block/stone.png").
     */
    public record PackImage(Identifier id, String fileName, String path)
    {
    }

    /**
     * A GPU texture built from one image, or the FAILED singleton for an image that could not be read or rendered
     * so {@link #previewTexture} does not retry every frame. Its size is bounded by {@link #MAX_PREVIEW_DIMENSION}.
     */
    private record Thumbnail(Identifier texture, int width, int height)
    {
    }

    /**
     * Each side is checked on its own, so 2048x2048 gets a preview but 2049x1 or 1x2049 is
     * rejected as FAILED.
     */
    private static final int MAX_PREVIEW_DIMENSION = 2048;

    /**
     * Has a null texture and a zero size, so previewTexture returns null for it and
     * previewWidth/previewHeight return 0.
     */
    private static final Thumbnail FAILED = new Thumbnail(null, 0, 0);

    /**
     * A candidate reference inside a JSON: a full or bare resource id.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+");

    /**
     * A JSON that names more in-pack ids than this contributes no reference edges.
     */
    private static final int MAX_RELATED_PER_JSON = 10;

    private final String packId;
    private final PackResources resources;
    private final List<PackImage> images;
    private final List<PackImage> others;
    /**
     * Holds both PNGs and other files. It is the set that reference candidates must hit to become
     * edges.
     */
    private final Map<Identifier, PackImage> byId = new HashMap<>();
    /**
     * Plain maps: only the caller's thread touches thumbnails and fallbackCache; the graph thread
     * never does.
     */
    private final Map<Identifier, Thumbnail> thumbnails = new HashMap<>();
    private final Map<Identifier, Boolean> fallbackCache = new HashMap<>();
    /**
     * Concurrent because the graph thread may still be writing when a query has timed out in
     * awaitGraph and reads anyway.
     */
    private final Map<Identifier, Set<Identifier>> references = new ConcurrentHashMap<>();
    private final Map<Identifier, Set<Identifier>> referencedBy = new ConcurrentHashMap<>();
    /**
     * Counted down exactly once, in buildReferenceGraph's finally block, whether the build
     * finished, failed or stopped on close.
     */
    private final CountDownLatch graphReady = new CountDownLatch(1);
    /**
     * Written by close on the caller's thread and read by the graph thread between files.
     */
    private volatile boolean closed;
    /**
     * Only ever grows, so preview ids are never reused within one session, even after a failed
     * registration.
     */
    private int nextTextureIndex;

    private PackImageSession(String packId, PackResources resources, List<PackImage> images, List<PackImage> others)
    {
        this.packId = packId;
        this.resources = resources;
        this.images = images;
        this.others = others;
        // open de-duplicates ids across both lists, so neither loop overwrites an entry from the
        // other.
        for (PackImage image : images)
        {
            this.byId.put(image.id(), image);
        }
        for (PackImage file : others)
        {
            this.byId.put(file.id(), file);
        }

        // Off-thread so walking the JSONs does not block the screen opening.
        // Non-blocking queries find no relations until this finishes
        Thread graphBuilder = new Thread(this::buildReferenceGraph, "rps-reference-graph");
        // A daemon thread does not keep the JVM alive if the client exits during a build.
        graphBuilder.setDaemon(true);
        // Started last, after every field the build reads (others, byId, resources) has been
        // assigned.
        graphBuilder.start();
    }

    /**
     * Opens the pack's resources and scans its resource trees, or {@code null} when the pack cannot be opened
     * or listed.
     */
    public static PackImageSession open(Pack pack)
    {
        PackResources packResources;
        try
        {
            // Several opened sources are combined: the first is the base, the rest are overlays
            List<PackResources> opened = pack.open().map(FilteredPackResources::unwrap).toList();
            // Thrown into the catch below, so an empty pack is logged and open returns null.
            if (opened.isEmpty())
            {
                throw new IllegalStateException("pack supplied no resources");
            }

            if (opened.size() == 1)
            {
                packResources = opened.get(0);
            }
            else
            {
                // The overlays are copied out of the sublist so the overlay list does not depend
                // on the opened list.
                packResources = new OverlayedPackResources(opened.get(0), new ArrayList<>(opened.subList(1, opened.size())));
            }
        }
        catch (Exception e)
        {
            ResourcePackSettingsClient.LOGGER.error("Could not open pack {}", pack.getId(), e);
            return null;
        }

        // The first report of an id wins; a later report of the same id from another root or
        // source is dropped.
        Set<Identifier> seen = new HashSet<>();
        Set<Identifier> pngIds = new HashSet<>();
        List<PackImage> images = new ArrayList<>();
        List<PackImage> others = new ArrayList<>();
        List<Identifier> mcmetas = new ArrayList<>();
        try
        {
            for (String namespace : packResources.getNamespaces(PackType.CLIENT_RESOURCES))
            {
                for (String root : SCAN_ROOTS)
                {
                    packResources.listResources(PackType.CLIENT_RESOURCES, namespace, root, (id, supplier) ->
                    {
                        if (!seen.add(id))
                        {
                            return;
                        }

                        String path = id.getPath();
                        if (path.endsWith(".png"))
                        {
                            pngIds.add(id);
                            images.add(new PackImage(id, fileNameOf(id), path));
                        }
                        else if (path.endsWith(".mcmeta"))
                        {
                            mcmetas.add(id);
                        }
                        else
                        {
                            others.add(new PackImage(id, lastSegment(path), path));
                        }
                    });
                }

                // A few root-level resource files live outside any scanned subtree
                for (String rootFile : ROOT_FILES)
                {
                    Identifier id = Identifier.tryBuild(namespace, rootFile);
                    if (id != null && seen.add(id) && packResources.getResource(PackType.CLIENT_RESOURCES, id) != null)
                    {
                        others.add(new PackImage(id, rootFile, rootFile));
                    }
                }
            }
        }
        catch (Exception e)
        {
            ResourcePackSettingsClient.LOGGER.error("Could not list files in pack {}", pack.getId(), e);
            // No session will own the resources after a listing failure, so they are closed here.
            packResources.close();
            return null;
        }

        // Metadata whose PNG is in the pack is not listed on its own; only a lone one stays a list entry
        for (Identifier mcmeta : mcmetas)
        {
            // Strips the suffix, e.g. "textures/block/stone.png.mcmeta" becomes
            // "textures/block/stone.png", which is then looked up among the PNGs.
            String base = mcmeta.getPath().substring(0, mcmeta.getPath().length() - ".mcmeta".length());
            Identifier baseId = Identifier.tryBuild(mcmeta.getNamespace(), base);
            if (baseId != null && pngIds.contains(baseId))
            {
                continue;
            }
            others.add(new PackImage(mcmeta, lastSegment(mcmeta.getPath()), mcmeta.getPath()));
        }

        // Sorts by path first and then by namespace. The same path in two namespaces therefore
        // keeps a fixed order between runs.
        Comparator<PackImage> order = Comparator.comparing(PackImage::path).thenComparing(file -> file.id().getNamespace());
        images.sort(order);
        others.sort(order);

        // From here the session owns packResources, and close releases them.
        return new PackImageSession(pack.getId(), packResources, images, others);
    }

    /**
     * The leaf segment of a pack-relative path ("textures/block/stone.png" -> "stone.png"), used as the label for
     * non-PNG entries.
     */
    private static String lastSegment(String path)
    {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * The file-name leaf of a PNG ("textures/block/stone.png" -> "stone").
     */
    private static String fileNameOf(Identifier id)
    {
        String path = id.getPath();
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return name.endsWith(".png") ? name.substring(0, name.length() - ".png".length()) : name;
    }

    public String packId()
    {
        return this.packId;
    }

    public List<PackImage> images()
    {
        return this.images;
    }

    public List<PackImage> others()
    {
        return this.others;
    }

    public PackImage byId(Identifier id)
    {
        return this.byId.get(id);
    }

    public Set<Identifier> relatedTo(Identifier id)
    {
        this.awaitGraph();
        // Both directions: files this id names and files that name it.
        return union(this.references.get(id), this.referencedBy.get(id));
    }

    /**
     * Like {@link #relatedTo} but never blocks: an empty set while the (background) graph build is still running,
     * for polling callers that will ask again once it's finished.
     */
    public Set<Identifier> relatedToNow(Identifier id)
    {
        // A non-zero count means the background build has not yet finished.
        if (this.graphReady.getCount() > 0)
        {
            return Set.of();
        }
        return union(this.references.get(id), this.referencedBy.get(id));
    }

    public Set<Identifier> referencesOf(Identifier id)
    {
        this.awaitGraph();
        // union copies into a new set, so callers never get the live concurrent set. With no entry
        // the result is the immutable Set.of().
        return union(this.references.get(id), null);
    }

    public Set<Identifier> referencersOf(Identifier id)
    {
        this.awaitGraph();
        return union(this.referencedBy.get(id), null);
    }

    /**
     * Non-blocking {@link #referencersOf}: empty while the background graph build is still running.
     */
    public Set<Identifier> referencersOfNow(Identifier id)
    {
        if (this.graphReady.getCount() > 0)
        {
            return Set.of();
        }
        return union(this.referencedBy.get(id), null);
    }

    /**
     * True once the reference graph has been built, i.e. the non-blocking relation queries no longer come back
     * forced-empty.
     */
    public boolean isGraphReady()
    {
        return this.graphReady.getCount() == 0;
    }

    private void awaitGraph()
    {
        try
        {
            // A bounded wait: a slow build yields missing relations for a moment rather than a frozen frame
            this.graphReady.await(1500L, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag for the caller. The query then answers from whatever
            // edges exist so far.
            Thread.currentThread().interrupt();
        }
    }

    private static Set<Identifier> union(Set<Identifier> a, Set<Identifier> b)
    {
        if (a == null && b == null)
        {
            return Set.of();
        }

        Set<Identifier> out = new HashSet<>();
        if (a != null)
        {
            out.addAll(a);
        }

        if (b != null)
        {
            out.addAll(b);
        }
        return out;
    }

    /**
     * Builds the relation maps from the reference JSONs among the non-PNG files. "#variable" references are skipped.
     * Candidates are checked against the pack's own contents: only hits become graph edges.
     */
    private void buildReferenceGraph()
    {
        try
        {
            for (PackImage json : this.others)
            {
                // Checked once per file, so close stops the walk at the next file boundary.
                if (this.closed)
                {
                    return;
                }
                if (!json.path().endsWith(".json") || !isReferenceJson(json.path()))
                {
                    continue;
                }

                Set<Identifier> refs = new HashSet<>();
                this.collectReferences(json, refs);
                // A JSON is all or nothing: one naming 10 in-pack ids adds all 10 edges, and one
                // naming 11 adds none.
                if (refs.isEmpty() || refs.size() > MAX_RELATED_PER_JSON)
                {
                    continue;
                }

                for (Identifier ref : refs)
                {
                    // Each edge goes into both maps, so referencesOf and referencersOf stay mirror
                    // images.
                    this.references.computeIfAbsent(json.id(), k -> ConcurrentHashMap.newKeySet()).add(ref);
                    this.referencedBy.computeIfAbsent(ref, k -> ConcurrentHashMap.newKeySet()).add(json.id());
                }
            }
        }
        catch (Throwable t)
        {
            // Throwable is caught so that even an Error is logged. Edges added before the failure
            // stay in the maps.
            ResourcePackSettingsClient.LOGGER.error("Reference graph build failed for {}", this.packId, t);
        }
        finally
        {
            // In finally so blocked and polling callers are released on success, failure and early
            // return alike.
            this.graphReady.countDown();
        }
    }

    /**
     * JSON kinds whose string values are treated as reference ids, including the sounds.json event refs.
     * Other JSON files are skipped.
     */
    private static boolean isReferenceJson(String path)
    {
        // Paths are relative to the namespace. sounds.json is a root file and is matched exactly.
        return path.startsWith("models/")
                || path.startsWith("blockstates/")
                || path.startsWith("items/")
                || path.startsWith("particles/")
                || path.startsWith("font/")
                || path.startsWith("atlases/")
                || path.startsWith("equipment/")
                || path.startsWith("waypoint_style/")
                || path.equals("sounds.json");
    }

    private void collectReferences(PackImage json, Set<Identifier> out)
    {
        IoSupplier<InputStream> supplier = this.resources.getResource(PackType.CLIENT_RESOURCES, json.id());
        // A null supplier means the file is not present, and the JSON adds no edges.
        if (supplier == null)
        {
            return;
        }
        try (Reader reader = new InputStreamReader(supplier.get(), StandardCharsets.UTF_8))
        {
            this.walkJson(JsonParser.parseReader(reader), json.id(), out);
        }
        catch (Exception e)
        {
            // An unreadable/invalid JSON just contributes no edges
        }
    }

    private void walkJson(JsonElement element, Identifier jsonId, Set<Identifier> out)
    {
        if (element.isJsonObject())
        {
            // Only values are walked. Object keys are never treated as reference candidates.
            element.getAsJsonObject().entrySet().forEach(entry -> this.walkJson(entry.getValue(), jsonId, out));
        }
        else if (element.isJsonArray())
        {
            element.getAsJsonArray().forEach(item -> this.walkJson(item, jsonId, out));
        }
        else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString())
        {
            this.addReferenceCandidates(element.getAsString(), jsonId, out);
        }
    }

    private void addReferenceCandidates(String value, Identifier jsonId, Set<Identifier> out)
    {
        // Skips "#" references, strings over 200 characters, and anything not shaped like an id,
        // for example text with spaces or uppercase letters.
        if (value.isEmpty() || value.startsWith("#") || value.length() > 200 || !RESOURCE_ID.matcher(value).matches())
        {
            return;
        }

        // For "block/stone" in a minecraft JSON, the candidates are minecraft:block/stone,
        // minecraft:textures/block/stone.png, minecraft:models/block/stone.json and
        // minecraft:sounds/block/stone.ogg.
        int colon = value.indexOf(':');
        String path = colon >= 0 ? value.substring(colon + 1) : value;
        // A bare id is tried under both "minecraft" and the JSON's own namespace. When these are
        // the same, the repeat only re-adds to a set.
        String[] namespaces = colon >= 0 ? new String[]{value.substring(0, colon)} : new String[]{"minecraft", jsonId.getNamespace()};
        for (String namespace : namespaces)
        {
            // A value can name the file itself...
            this.addIfInPack(namespace, path, jsonId, out);

            // ... or a texture, model or sound by its short id
            this.addIfInPack(namespace, path.endsWith(".png") ? "textures/" + path : "textures/" + path + ".png", jsonId, out);
            this.addIfInPack(namespace, path.endsWith(".json") ? "models/" + path : "models/" + path + ".json", jsonId, out);
            this.addIfInPack(namespace, path.endsWith(".ogg") ? "sounds/" + path : "sounds/" + path + ".ogg", jsonId, out);
        }
    }

    private void addIfInPack(String namespace, String path, Identifier jsonId, Set<Identifier> out)
    {
        Identifier id = Identifier.tryBuild(namespace, path);
        // A file never becomes its own reference, and only ids listed in this pack count.
        if (id != null && !id.equals(jsonId) && this.byId.containsKey(id))
        {
            out.add(id);
        }
    }

    /**
     * Whether any pack other than this one provides {@code file} in the loaded resource stack. Own contribution is
     * recognized by source pack id.
     */
    public boolean hasFallbackProvider(PackImage file)
    {
        // Cached per id for the session's lifetime, including the assumed true after a failed
        // lookup.
        return this.fallbackCache.computeIfAbsent(file.id(), id ->
        {
            try
            {
                // True as soon as any entry in the loaded stack for this id comes from a different
                // pack id.
                return Minecraft.getInstance().getResourceManager().getResourceStack(id).stream()
                        .anyMatch(resource -> !this.packId.equals(resource.sourcePackId()));
            }
            catch (Exception e)
            {
                // Assume a provider when the lookup fails
                return true;
            }
        });
    }

    /**
     * A registered GPU texture for the image's preview, decoded on first request, or null for an unreadable
     * or oversized file. Textures are released on {@link #close}. The NativeImage is handed to the texture, so on
     * success nothing closes it here.
     */
    public Identifier previewTexture(PackImage image)
    {
        // FAILED is cached like a real thumbnail, so a broken image is decoded at most once per
        // session.
        return this.thumbnails.computeIfAbsent(image.id(), id -> this.decode(image)).texture();
    }

    public int previewWidth(PackImage image)
    {
        // Stays 0 until previewTexture has been called for this image, and also when the decode
        // failed.
        Thumbnail thumbnail = this.thumbnails.get(image.id());
        return thumbnail == null ? 0 : thumbnail.width();
    }

    public int previewHeight(PackImage image)
    {
        Thumbnail thumbnail = this.thumbnails.get(image.id());
        return thumbnail == null ? 0 : thumbnail.height();
    }

    private Thumbnail decode(PackImage image)
    {
        IoSupplier<InputStream> supplier = this.resources.getResource(PackType.CLIENT_RESOURCES, image.id());
        if (supplier == null)
        {
            return FAILED;
        }

        NativeImage nativeImage;
        try (InputStream in = supplier.get())
        {
            // Only the stream is closed by the try. From here on, the NativeImage must be closed
            // or handed to a texture on every path.
            nativeImage = NativeImage.read(in);
        }
        catch (Exception e)
        {
            return FAILED;
        }

        if (nativeImage.getWidth() > MAX_PREVIEW_DIMENSION || nativeImage.getHeight() > MAX_PREVIEW_DIMENSION)
        {
            // No texture will own an oversized image, so it is closed here.
            nativeImage.close();
            return FAILED;
        }

        // Each preview gets its own id from a running index
        Identifier texture = Identifier.fromNamespaceAndPath("resourcepacksettings", "preview/" + this.nextTextureIndex++);
        try
        {
            // The texture's label is its id
            String name = texture.toString().toLowerCase(Locale.ROOT);
            Minecraft.getInstance().getTextureManager().register(texture, new DynamicTexture(() -> name, nativeImage));
        }
        catch (Exception e)
        {
            // Registration failed, so the texture does not own the image and it is closed here.
            nativeImage.close();
            return FAILED;
        }
        return new Thumbnail(texture, nativeImage.getWidth(), nativeImage.getHeight());
    }

    @Override
    public void close()
    {
        this.closed = true;
        for (Thumbnail thumbnail : this.thumbnails.values())
        {
            // FAILED entries have no texture to release.
            if (thumbnail.texture() != null)
            {
                Minecraft.getInstance().getTextureManager().release(thumbnail.texture());
            }
        }
        this.thumbnails.clear();
        this.resources.close();
    }

    /**
     * Folders scanned for textures and for resources that reference them. Files in any other folder are not listed.
     */
    private static final List<String> SCAN_ROOTS = List.of(
            "textures", "font", "optifine", "mcpatcher",
            "models", "blockstates", "sounds", "lang", "texts",
            "particles", "shaders", "post_effect", "atlases", "items",
            "equipment", "waypoint_style");

    /**
     * Root-level resource files, found via direct lookup and not via folder enumeration.
     */
    private static final List<String> ROOT_FILES = List.of(
            "sounds.json",
            "gpu_warnlist.json",
            "regional_compliances.json");
}
