/*
 * Pure rules that LinkClient relies on. isPublic decides whether a resolved address is a public
 * destination, and hostAllowed matches a host name against the configured list. isPublic first
 * uses the JDK's own address categories, then applies IPv6 prefix rules. It hands embedded IPv4
 * addresses to v4Public, so a private IPv4 target cannot be reached through an IPv6 spelling.
 * HOST_PATTERN describes the accepted lower-case host syntax.
 */
package dev.leo.skinstatues.skin;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Which addresses and hosts a skin link may point at. Pure rules, no network,
 * so they stay testable without a server.
 *
 * <p>Skin links may point only at public internet addresses. That blocks
 * SSRF against the local network (router, cloud metadata, databases) and
 * against the server itself.
 */
public final class LinkPolicy {

    /**
     * A valid DNS name, optionally with a leading {@code *.} wildcard: labels
     * separated by dots, no port, no exotic characters.
     */
    public static final Pattern HOST_PATTERN = Pattern.compile(
            "(\\*\\.)?[a-z0-9]([a-z0-9-]*[a-z0-9])?"
            + "(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)*");

    private LinkPolicy() {
    }

    /**
     * A destination is usable only if it is neither reserved nor private.
     * For IPv6 it also checks whether an embedded v4 address hides a local one.
     */
    public static boolean isPublic(InetAddress a) {
        // JDK categories for wildcard, loopback, link-local, site-local and multicast addresses,
        // applied to both families.
        if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                || a.isSiteLocalAddress() || a.isMulticastAddress()) {
            return false;
        }
        byte[] b = a.getAddress();
        if (a instanceof Inet6Address) {
            // Both embedded forms require the first ten bytes to be zero.
            boolean zeros = true;
            for (int i = 0; i < 10; i++) {
                zeros &= b[i] == 0;
            }
            // v4-mapped (::ffff:a.b.c.d) and v4-compatible (::a.b.c.d)
            if (zeros && (b[10] == (byte) 0xff && b[11] == (byte) 0xff
                    || b[10] == 0 && b[11] == 0)) {
                // The last four bytes are the IPv4 address and get the IPv4 rules; the all-zero
                // address fails there because its first byte is 0.
                return v4Public(new byte[] {b[12], b[13], b[14], b[15]});
            }
            if ((b[0] & 0xfe) == 0xfc) {
                return false; // unique local fc00::/7
            }
            if ((b[0] & 0xff) == 0xfe && (b[1] & 0xc0) == 0xc0) {
                return false; // site-local, deprecated but still a thing
            }
            if (b[0] == 0x20 && b[1] == 0x01 && b[2] == 0x0d && (b[3] & 0xff) == 0xb8) {
                return false; // documentation 2001:db8::/32
            }
            // NAT64 64:ff9b::/96 may tunnel to private IPv4 hosts.
            if (b[0] == 0x00 && b[1] == 0x64 && (b[2] & 0xff) == 0xff
                    && (b[3] & 0xff) == 0x9b) {
                return v4Public(new byte[] {b[12], b[13], b[14], b[15]});
            }
            // Any other IPv6 address counts as public.
            return true;
        }
        if (a instanceof Inet4Address) {
            return v4Public(b);
        }
        // Address types other than IPv4 and IPv6 are rejected.
        return false;
    }

    private static boolean v4Public(byte[] b) {
        // Masking with 0xff turns Java's signed bytes into 0..255 for the range comparisons.
        int a0 = b[0] & 0xff;
        int a1 = b[1] & 0xff;
        int a2 = b[2] & 0xff;
        if (a0 == 0 || a0 == 10 || a0 == 127 || a0 >= 224) {
            return false; // network, private, loopback, multicast/reserved
        }
        if (a0 == 100 && a1 >= 64 && a1 <= 127) {
            return false; // shared address space (carrier-grade NAT)
        }
        if (a0 == 169 && a1 == 254) {
            return false; // link-local and cloud metadata
        }
        if (a0 == 172 && a1 >= 16 && a1 <= 31) {
            return false;
        }
        if (a0 == 192 && a1 == 168) {
            return false;
        }
        if (a0 == 192 && a1 == 0 && (a2 == 0 || a2 == 2)) {
            return false; // IETF Protocol Assignments and TEST-NET-1.
        }
        if (a0 == 198 && (a1 == 18 || a1 == 19)) {
            return false; // benchmarking
        }
        if (a0 == 198 && a1 == 51 && a2 == 100
                || a0 == 203 && a1 == 0 && a2 == 113) {
            return false; // TEST-NET-2 and TEST-NET-3
        }
        return true;
    }

    /**
     * Exact names match exactly. {@code *.example.com} matches subdomains
     * only, not {@code example.com} itself. An empty list allows every host.
     */
    public static boolean hostAllowed(String host, List<String> patterns) {
        // An empty list means no restriction at all.
        if (patterns.isEmpty()) {
            return true;
        }
        // Only the host is lower-cased; patterns are compared exactly as given, so an upper-case
        // pattern never matches.
        String h = host.toLowerCase(Locale.ROOT);
        for (String p : patterns) {
            if (p.startsWith("*.")) {
                // substring(1) keeps the leading dot, so *.example.com becomes .example.com:
                // a.example.com matches and example.com does not.
                if (h.endsWith(p.substring(1))) {
                    return true;
                }
            } else if (h.equals(p)) {
                return true;
            }
        }
        return false;
    }
}
