/*
 * Maps a pixel colour to the block whose Lab colour is closest, scanning every entry and
 * remembering the winning index per RGB value. The entry list is fixed after construction, so a
 * cached index stays valid, and the cache is a concurrent map so several threads may call nearest
 * at once.
 */
package dev.leo.skinstatues.color;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** Block palette for a layer: in-memory colors, pick by nearest neighbour (cached). */
public final class BlockPalette {

    public record Entry(String id, int rgb, Lab lab) {}

    private final String name;
    private final List<Entry> entries;
    /** Hot path: many pixels repeat the same colour. RGB without alpha is the key. */
    private final ConcurrentHashMap<Integer, Integer> cache = new ConcurrentHashMap<>();

    public BlockPalette(String name, List<Entry> entries) {
        if (entries.isEmpty()) throw new IllegalArgumentException("empty palette");
        this.name = name;
        // An immutable copy, so later changes to the caller's list cannot shift the indices
        // already cached.
        this.entries = List.copyOf(entries);
    }

    public String name()          { return name; }
    public List<Entry> entries()  { return entries; }

    /** Index of the nearest entry in Lab space for a 0xAARRGGBB colour; cached by RGB. */
    public int nearest(int argb) {
        // Alpha is dropped, so 0x00FF0000 and 0xFFFF0000 share one cache entry and one answer.
        int rgb = argb & 0xFFFFFF;
        return cache.computeIfAbsent(rgb, c -> {
            Lab lab = Lab.of(c);
            int best = 0; double bestD = Double.MAX_VALUE;
            for (int i = 0; i < entries.size(); i++) {
                double d = entries.get(i).lab().distance2(lab);
                // Strict less-than keeps the earliest entry when two are equally distant, so ties
                // resolve by list order.
                if (d < bestD) { bestD = d; best = i; }
            }
            return best;
        });
    }

    public String nearestId(int argb) {
        return entries.get(nearest(argb)).id();
    }
}
