/*
 * A skin link as the player typed it, checked before anything is downloaded: http or https, a
 * host, no user name. Unless local links are allowed for testing, a host written as a private or
 * reserved address, or localhost, is refused here already; host names are resolved and checked
 * again by LinkClient before every request. label gives the statue a name from the link.
 */
package dev.leo.skinstatues.skin;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * A parsed, checked skin link.
 */
public final class SkinLink {

    private final URI uri;
    private final String host;

    private SkinLink(URI uri, String host) {
        this.uri = uri;
        this.host = host;
    }

    /** Whether the text is meant as a link rather than a player name (which has no '/' or '.'). */
    public static boolean looksLike(String text) {
        return text.contains("/") || text.contains(".");
    }

    /**
     * Checks a link. Failures are {@code invalid-link} with a {@code reason}.
     *
     * @param localLinks whether hosts written as local or private addresses are allowed (testing)
     */
    public static SkinLink parse(String text, boolean localLinks) throws SkinException {
        URI uri;
        try {
            uri = new URI(text.trim());
        } catch (URISyntaxException e) {
            throw invalid("it is not a valid link");
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw invalid("links start with http:// or https://");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw invalid("the link names no site");
        }
        if (uri.getRawUserInfo() != null) {
            throw invalid("links with a user name are not allowed");
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (!localLinks && !publicHost(host)) {
            throw invalid(host + " is not a public internet address");
        }
        return new SkinLink(uri, host);
    }

    /**
     * False for localhost and for a host written as an address that is not public; a host name is
     * left to the lookup in LinkClient. Digits and dots that are not four bytes are refused, since
     * resolvers read shortened forms such as 127.1 as addresses.
     */
    private static boolean publicHost(String host) {
        if (host.equals("localhost") || host.endsWith(".localhost")) return false;
        try {
            if (host.startsWith("[")) return LinkPolicy.isPublic(InetAddress.getByName(host));
            if (!host.matches("[0-9.]+")) return true;
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) return false;
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (parts[i].isEmpty() || parts[i].length() > 3 || Integer.parseInt(parts[i]) > 255) return false;
                b[i] = (byte) Integer.parseInt(parts[i]);
            }
            return LinkPolicy.isPublic(InetAddress.getByAddress(b));
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static SkinException invalid(String reason) {
        return new SkinException("invalid-link", "reason", reason);
    }

    public URI uri() {
        return uri;
    }

    /** The host, lower-cased (an IPv6 address keeps its brackets). */
    public String host() {
        return host;
    }

    /** The statue's name: the file name of the path without its extension, or else the host. */
    public String label() {
        String path = uri.getPath() == null ? "" : uri.getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        int dot = file.lastIndexOf('.');
        if (dot > 0) file = file.substring(0, dot);
        return file.isEmpty() ? host : file;
    }
}
