/*
 * Finds the skin a statue is built from. load looks in skins/ first (the name ignores case), with
 * the sidecar <name>.yml saying whether the arms are slim and an optional <name>-cape.png; then,
 * when Mojang downloads are on, in cache/, where a download is kept and reused while it is younger
 * than the configured hours; then it downloads. loadLink does the same for links, through
 * LinkClient, once the link's host passes the allow-list, so a cached link is refused too. A
 * cached skin is stored in the same three-file form as skins/, its sidecar adding the time it was
 * fetched by the injected clock.
 */
package dev.leo.skinstatues.skin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Local skins, the download cache and the two download paths.
 */
public final class SkinRepository {

    /** A skin and where it came from, in words for the player. */
    public record Result(Skin skin, String source) {}

    private final Path skinsDir;
    private final Path cacheDir;
    private final MojangClient mojang;
    private final LinkClient links;
    private final Clock clock;

    public SkinRepository(Path skinsDir, Path cacheDir, MojangClient mojang, LinkClient links, Clock clock) {
        this.skinsDir = skinsDir;
        this.cacheDir = cacheDir;
        this.mojang = mojang;
        this.links = links;
        this.clock = clock;
    }

    /**
     * The skin of a name: skins/, else (with {@code mojang}) the cache or a download, else
     * {@code skin-not-found}.
     */
    public Result load(String name, boolean mojang, int cacheHours) throws SkinException {
        Path own = find(name);
        if (own != null) {
            String file = own.getFileName().toString();
            return new Result(read(skinsDir, file.substring(0, file.length() - 4)), "skins/" + file);
        }
        if (!mojang) throw new SkinException("skin-not-found", "name", name);
        String key = name.toLowerCase(Locale.ROOT);
        if (fresh(key, cacheHours)) return new Result(read(cacheDir, key), "cache");
        MojangClient.Download d = this.mojang.fetch(name);
        return new Result(keep(key, d.skin(), d.slim(), d.cape()), "Mojang");
    }

    /**
     * The skin behind a link whose host the allow-list takes: the cache while fresh, else a
     * download through LinkClient.
     */
    public Result loadLink(SkinLink link, List<String> allowedHosts, int cacheHours) throws SkinException {
        LinkClient.checkHost(link.host(), allowedHosts);
        String key = "link-" + hash(link.uri().toString());
        if (fresh(key, cacheHours)) return new Result(read(cacheDir, key), "cache");
        return new Result(keep(key, links.fetch(link, allowedHosts), false, null), link.host());
    }

    /** skins/&lt;name&gt;.png whatever the case of its name, or null. */
    private Path find(String name) {
        if (!Files.isDirectory(skinsDir)) return null;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(skinsDir, "*.png")) {
            for (Path f : files) {
                if (f.getFileName().toString().equalsIgnoreCase(name + ".png")) return f;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** Reads &lt;stem&gt;.png with its sidecar and cape from a folder. */
    private static Skin read(Path dir, String stem) throws SkinException {
        try {
            Path cape = dir.resolve(stem + "-cape.png");
            boolean slim = Boolean.TRUE.equals(sidecar(dir, stem).get("slim"));
            return Skin.read(Files.readAllBytes(dir.resolve(stem + ".png")), slim,
                    Files.exists(cape) ? Files.readAllBytes(cape) : null);
        } catch (IOException e) {
            throw new SkinException("invalid-skin", "reason", "the file could not be read");
        }
    }

    private static YamlConfiguration sidecar(Path dir, String stem) {
        return YamlConfiguration.loadConfiguration(dir.resolve(stem + ".yml").toFile());
    }

    /** Whether a cached download exists that is younger than the given hours. */
    private boolean fresh(String key, int cacheHours) {
        if (!Files.exists(cacheDir.resolve(key + ".png"))) return false;
        long fetched = sidecar(cacheDir, key).getLong("fetched");
        return clock.millis() - fetched < cacheHours * 3_600_000L;
    }

    /** Checks a download and stores it in the cache. */
    private Skin keep(String key, byte[] png, boolean slim, byte[] cape) throws SkinException {
        Skin skin = Skin.read(png, slim, cape);
        try {
            Files.createDirectories(cacheDir);
            Files.write(cacheDir.resolve(key + ".png"), png);
            Path capeFile = cacheDir.resolve(key + "-cape.png");
            if (cape != null) Files.write(capeFile, cape); else Files.deleteIfExists(capeFile);
            Files.writeString(cacheDir.resolve(key + ".yml"),
                    "slim: " + slim + "\nfetched: " + clock.millis() + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The skin is still used; only the next build downloads it again.
        }
        return skin;
    }

    private static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
