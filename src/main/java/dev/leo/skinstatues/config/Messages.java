/*
 * Holds the server's messages.yml and the packaged defaults, both loaded once in the constructor.
 * A lookup tries the server file, then the defaults, then a red placeholder that names the key, so
 * a missing key never prints blank. text fills in {prefix} and the named arguments, and get parses
 * that result as MiniMessage.
 */
package dev.leo.skinstatues.config;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing text from {@code messages.yml}: a missing key falls back to
 * the packaged default instead of printing blank.
 */
public final class Messages {

    private final YamlConfiguration own;
    private final YamlConfiguration defaults;

    public Messages(File file, InputStream defaultsStream) {
        this.own = YamlConfiguration.loadConfiguration(file);
        YamlConfiguration d = new YamlConfiguration();
        // A null stream, or a read failure caught below, leaves the defaults empty, so any key
        // absent from the server file falls through to the placeholder.
        if (defaultsStream != null) {
            try (InputStreamReader r = new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)) {
                d = YamlConfiguration.loadConfiguration(r);
            } catch (Exception ignored) {}
        }
        this.defaults = d;
    }

    public String raw(String key) {
        String v = own.getString(key);
        if (v == null) v = defaults.getString(key, "<red>Missing message '" + key + "'");
        return v;
    }

    /**
     * Parse MiniMessage with {@code {prefix}} filled in. Arguments are given
     * as name/value pairs and inserted as PLAIN text (tags escaped): a pack
     * id like "<x>" must not become markup.
     */
    public Component get(String key, Object... args) {
        return MiniMessage.miniMessage().deserialize(text(key, args));
    }

    /** The raw MiniMessage with {@code {prefix}} and the named arguments filled in. */
    public String text(String key, Object... args) {
        // The prefix goes in before the arguments and is not escaped, so its tags are parsed as
        // markup.
        String s = raw(key).replace("{prefix}", raw("prefix"));
        // Arguments are read in pairs and an odd trailing one is ignored; text("k", "player",
        // "<b>") replaces "{player}" with the escaped "\<b>".
        for (int i = 0; i + 1 < args.length; i += 2) {
            s = s.replace("{" + args[i] + "}",
                    MiniMessage.miniMessage().escapeTags(String.valueOf(args[i + 1])));
        }
        return s;
    }
}
