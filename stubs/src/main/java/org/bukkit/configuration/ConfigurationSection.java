/*
 * Stand-in for the Paper API, written for this project: a section of a configuration tree.
 * Paths are dotted ("network.mojang") and reach into subsections.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A map of keys to values, where a value may be a nested section. */
public interface ConfigurationSection {

    /** The keys in file order: direct children, or with deep every path below. */
    Set<String> getKeys(boolean deep);

    /** The value at a path (a ConfigurationSection for a map), or null. */
    Object get(String path);

    /** Any scalar as text; null when absent or not a scalar. */
    String getString(String path);

    /** Any scalar as text; def when absent or not a scalar. */
    String getString(String path, String def);

    /** A number's int value, else 0. */
    int getInt(String path);

    /** A number's int value, else def. */
    int getInt(String path, int def);

    /** A number's long value, else 0. */
    long getLong(String path);

    /** The list at a path, or null. */
    List<?> getList(String path);

    /** The subsection at a path, or null. */
    ConfigurationSection getConfigurationSection(String path);

    /** Sets a value, creating subsections on the way; null removes it. */
    void set(String path, Object value);
}
