/*
 * The checked failure of every skin lookup, link check and download. It carries a messages.yml key
 * and that message's arguments as name/value pairs, so the command can show the player the
 * matching line without knowing where the failure came from.
 */
package dev.leo.skinstatues.skin;

/**
 * A skin could not be had; {@link #key()} names the {@code messages.yml} line that says why.
 */
public final class SkinException extends Exception {

    private final String key;
    private final transient Object[] args;

    /** @param args the message's placeholders as name/value pairs, e.g. "reason", "too large" */
    public SkinException(String key, Object... args) {
        super(key);
        this.key = key;
        this.args = args;
    }

    public String key() {
        return key;
    }

    public Object[] args() {
        return args;
    }
}
