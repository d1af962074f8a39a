/*
 * Collects the problems found while reading the plugin's files, in the order they were found.
 * Loaders add errors and warnings with the file name and the dotted key they concern, and the
 * plugin logs them and shows them through /statue validate. hint turns a mistyped word into a
 * short "did you mean" suggestion, naming the closest option by case-insensitive edit distance
 * when it is close enough to be a typo.
 */
package dev.leo.skinstatues.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * The errors and warnings of one load, each naming its file, its key path and what is wrong.
 */
public final class Issues {

    /** How serious an issue is: an error replaced a value or dropped an entry, a warning did not. */
    public enum Level { ERROR, WARNING }

    /** One problem; the path is a dotted key, empty when the problem concerns the whole file. */
    public record Issue(Level level, String file, String path, String message) {
        @Override
        public String toString() {
            return file + (path.isEmpty() ? "" : " (" + path + ")") + ": " + message;
        }
    }

    private final List<Issue> all = new ArrayList<>();

    public void error(String file, String path, String message) {
        all.add(new Issue(Level.ERROR, file, path, message));
    }

    public void warn(String file, String path, String message) {
        all.add(new Issue(Level.WARNING, file, path, message));
    }

    /** Every issue, in the order it was reported. */
    public List<Issue> all() {
        return List.copyOf(all);
    }

    public int errors() {
        return (int) all.stream().filter(i -> i.level() == Level.ERROR).count();
    }

    public int warnings() {
        return all.size() - errors();
    }

    /**
     * {@code ""}, or a suggestion with a leading space such as {@code " (did you mean 'waving'?)"}
     * naming the option closest to what was typed, when it is within a third of the typed length
     * (at least one edit). Ties go to the earlier option.
     */
    public static String hint(String typed, Collection<String> options) {
        String t = typed.toLowerCase(Locale.ROOT);
        String best = null;
        int bestD = Math.max(1, t.length() / 3) + 1;
        for (String o : options) {
            int d = distance(t, o.toLowerCase(Locale.ROOT));
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best == null ? "" : " (did you mean '" + best + "'?)";
    }

    /** Edits between two words: insertions, deletions, substitutions and swaps of neighbours. */
    private static int distance(String a, String b) {
        int[][] d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
