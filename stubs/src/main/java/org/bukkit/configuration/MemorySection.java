/*
 * Stand-in for the Paper API, written for this project: a configuration section held in memory as
 * an ordered map; nested maps are nested sections.
 */
package org.bukkit.configuration;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A {@link ConfigurationSection} kept in an insertion-ordered map. */
public class MemorySection implements ConfigurationSection {

    /** Keys in file order; values are scalars, lists or nested sections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            out.add(k);
            if (deep && v instanceof MemorySection s) {
                for (String c : s.getKeys(true)) out.add(k + "." + c);
            }
        });
        return out;
    }

    @Override
    public Object get(String path) {
        if (path.isEmpty()) return this;
        // The path separator is always '.' in this stub, while Bukkit takes it from the root's
        // options, where it can be changed.
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof MemorySection s
                ? s.get(path.substring(dot + 1)) : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        boolean scalar = v != null && !(v instanceof ConfigurationSection)
                && !(v instanceof Collection) && !(v instanceof Map);
        return scalar ? String.valueOf(v) : def;
    }

    @Override
    public int getInt(String path) {
        // A missing or non-numeric value gives 0 here, while Bukkit first falls back to a default
        // registered on the root configuration, which this stub does not keep.
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return get(path) instanceof Number n ? n.longValue() : 0L;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection s;
            if (map.get(head) instanceof MemorySection m) {
                s = m;
            } else {
                if (value == null) return;
                s = new MemorySection();
                map.put(head, s);
            }
            s.set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            MemorySection s = new MemorySection();
            s.fill(m);
            map.put(path, s);
        } else {
            map.put(path, value);
        }
    }

    /** Copies a parsed map in: keys become strings, maps become sections, nulls are dropped. */
    protected void fill(Map<?, ?> source) {
        source.forEach((k, v) -> {
            String key = String.valueOf(k);
            if (v instanceof Map<?, ?> m) {
                MemorySection s = new MemorySection();
                s.fill(m);
                map.put(key, s);
            } else if (v != null) {
                map.put(key, v);
            }
        });
    }

    /** This section as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return out;
    }
}
