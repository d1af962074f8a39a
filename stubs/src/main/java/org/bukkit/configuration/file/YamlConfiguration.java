/*
 * Stand-in for the Paper API, written for this project: a configuration read from and written to
 * YAML text with SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** The root section of a YAML document. */
public class YamlConfiguration extends MemorySection {

    /** Replaces the contents with the YAML text; empty text gives an empty configuration. */
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(String.valueOf(e.getMessage()), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (root != null) fill((Map<?, ?>) root);
    }

    /** Replaces the contents with the YAML file (read as UTF-8). */
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** The whole tree as block-style YAML. */
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        return new Yaml(o).dump(toMap());
    }

    /** The file's configuration, or an empty one when the file is missing or bad. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration y = new YamlConfiguration();
        if (!file.exists()) return y;
        try {
            y.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            System.out.println("Cannot load " + file + ": " + e.getMessage());
        }
        return y;
    }

    /** The reader's configuration, or an empty one when it is bad. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration y = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            y.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            System.out.println("Cannot load configuration from a stream: " + e.getMessage());
        }
        return y;
    }
}
