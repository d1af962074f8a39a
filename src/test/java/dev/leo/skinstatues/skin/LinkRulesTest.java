/*
 * The address and host rules behind skin links, and what SkinLink.parse refuses before anything
 * is downloaded.
 */
package dev.leo.skinstatues.skin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

/** LinkPolicy and SkinLink: the rules every download rests on. */
class LinkRulesTest {

    /**
     * Loopback, private, link-local, shared, multicast, documentation and benchmarking ranges,
     * plus their IPv6 and NAT64 spellings, must all be refused.
     */
    @Test
    void isPublicRefusesEveryLocalRangeAlsoWhenSpelledAsIpv6() throws Exception {
        // The IPv6 spellings reach v4Public's own ranges, which the JDK categories miss there.
        for (String a : List.of("127.0.0.1", "0.0.0.0", "10.1.2.3", "169.254.169.254", "100.64.0.1", "224.0.0.1",
                "192.0.2.1", "198.18.0.1", "::1", "::", "fe80::1", "fd12::1", "fec0::1", "2001:db8::1",
                "::10.0.0.1", "64:ff9b::a00:1", "64:ff9b::ac10:1", "64:ff9b::c0a8:1", "64:ff9b::7f00:1",
                "64:ff9b::a9fe:a9fe", "64:ff9b::6440:1")) {
            assertFalse(LinkPolicy.isPublic(InetAddress.getByName(a)), a);
        }
        for (String a : List.of("8.8.8.8", "100.63.255.255", "100.128.0.1", "172.32.0.1",
                "2606:4700::1111", "64:ff9b::808:808")) {
            assertTrue(LinkPolicy.isPublic(InetAddress.getByName(a)), a);
        }
        // The JDK turns a ::ffff: literal into IPv4, so build the IPv6 form by hand.
        byte[] mapped = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, (byte) 192, (byte) 168, 0, 1};
        // getByAddress with sixteen bytes keeps the IPv6 form, so the check has to see through the
        // mapped prefix.
        assertFalse(LinkPolicy.isPublic(Inet6Address.getByAddress(null, mapped, -1)));
        // Changing two embedded IPv4 bytes leaves the same mapped prefix but a public address.
        mapped[12] = 8;
        mapped[13] = 8;
        assertTrue(LinkPolicy.isPublic(Inet6Address.getByAddress(null, mapped, -1)));
    }

    @Test
    void hostAllowedMatchesExactNamesAndSubdomainWildcards() {
        List<String> list = List.of("skins.example.com", "*.cdn.example");
        // Matching ignores case.
        assertTrue(LinkPolicy.hostAllowed("Skins.Example.COM", list));
        assertTrue(LinkPolicy.hostAllowed("a.b.cdn.example", list));
        assertFalse(LinkPolicy.hostAllowed("cdn.example", list)); // a wildcard needs a subdomain
        assertFalse(LinkPolicy.hostAllowed("evilcdn.example", list));
        // An exact entry does not cover its subdomains.
        assertFalse(LinkPolicy.hostAllowed("x.skins.example.com", list));
        // An empty list allows every host.
        assertTrue(LinkPolicy.hostAllowed("anything.example", List.of()));
    }

    @Test
    void parseRefusesBadLinksAndLocalHostsUnlessLocalLinksAreOn() throws SkinException {
        // Bad schemes, a missing scheme, no host, user info and spaces are refused whether or not
        // local links are on.
        for (String bad : List.of("ftp://example.com/a.png", "example.com/a.png", "http:///a.png",
                "https://user:pw@example.com/a.png", "http://exa mple.com/a.png")) {
            refused(bad, false);
            refused(bad, true);
        }
        // Local hosts in every spelling, including zero-padded, decimal and bracketed IPv6 forms,
        // are refused with local links off and accepted with them on.
        for (String local : List.of("http://LocalHost/", "http://skins.localhost/",
                "http://192.168.1.20:8080/", "http://127.000.000.001/", "http://2130706433/",
                "http://[::1]/", "http://[::ffff:10.0.0.1]/")) {
            refused(local, false);
            SkinLink.parse(local, true);
        }
        // The shortened 127.1 form is refused as well.
        refused("http://127.1/a.png", false);
    }

    private static void refused(String link, boolean localLinks) {
        // A refusal must be a SkinException with key invalid-link; the link is the failure
        // message.
        assertEquals("invalid-link", assertThrows(SkinException.class,
                () -> SkinLink.parse(link, localLinks), link).key(), link);
    }

    @Test
    void labelIsTheFileNameWithoutExtensionElseTheHost() throws SkinException {
        // The last path segment loses only its final extension and the query, so Steve.v2.png
        // gives Steve.v2; with no file name the host is used.
        assertEquals("Steve.v2", SkinLink.parse("https://h.example/skins/Steve.v2.png?x=1", false).label());
        assertEquals("h.example", SkinLink.parse("https://h.example/skins/", false).label());
    }
}
