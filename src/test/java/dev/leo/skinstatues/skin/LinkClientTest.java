/*
 * Downloads of skin links on an injected Http and Resolver: every hop is checked against the
 * allow-list and, unless local links are on, against public addresses, before it is contacted.
 */
package dev.leo.skinstatues.skin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every test builds a LinkClient from a fake server and the dns map, so no real network is used
 * and each contacted URI can be counted.
 */
class LinkClientTest {

    /**
     * The body of successful answers; the tests compare the returned bytes with it.
     */
    private static final byte[] PNG = {1, 2, 3};
    private static final String LINK = "https://skins.example/a.png";
    /**
     * An empty allow-list admits every host, as hostAllowed shows in LinkRulesTest.
     */
    private static final List<String> ANY = List.of();

    /**
     * Each URI is added before the fake server answers, so the list holds every contact in order,
     * failed ones included.
     */
    private final List<URI> asked = new ArrayList<>();
    /** Host to comma-separated addresses; other hosts are unknown. */
    private final Map<String, String> dns = new HashMap<>(
            Map.of("skins.example", "93.184.216.34", "cdn.example", "93.184.216.35"));

    /**
     * Hosts missing from the map throw UnknownHostException, and empty entries in a value are
     * skipped, so "" resolves to zero addresses.
     */
    private LinkClient client(LinkClient.Http server, boolean localLinks) {
        return new LinkClient(uri -> {
            asked.add(uri);
            return server.get(uri);
        }, host -> {
            if (!dns.containsKey(host)) throw new UnknownHostException(host);
            List<InetAddress> all = new ArrayList<>();
            for (String ip : dns.get(host).split(",")) if (!ip.isEmpty()) all.add(InetAddress.getByName(ip));
            return all.toArray(new InetAddress[0]);
        }, localLinks);
    }

    private static LinkClient.Response ok(byte[] body) {
        return new LinkClient.Response(200, null, body);
    }

    /**
     * Redirects and errors have a status and a location but no body.
     */
    private static LinkClient.Response go(int status, String location) {
        return new LinkClient.Response(status, location, null);
    }

    /** Fetches a link that must fail with the key and with message arguments containing the text. */
    private static void fails(LinkClient c, String link, List<String> hosts, String key, String text)
            throws SkinException {
        // Parsing uses the client's own localLinks setting, so the link itself is valid and the
        // failure has to come from fetch.
        SkinLink parsed = SkinLink.parse(link, c.localLinks());
        SkinException e = assertThrows(SkinException.class, () -> c.fetch(parsed, hosts));
        // The arguments are joined as "[a, b, c]", so the expected text may span several
        // arguments, as in "host, skins.example, reason, ...".
        String args = Arrays.toString(e.args());
        assertTrue(e.key().equals(key) && args.contains(text), e.key() + args);
    }

    @Test
    void everyHopIsCheckedBeforeItIsContacted() throws SkinException {
        dns.put("inner.example", "10.0.0.7");
        // Any private address among several answers makes the host fail.
        dns.put("mixed.example", "93.184.216.34,192.168.0.2"); // one private answer is enough
        LinkClient c = client(u -> u.getHost().equals("skins.example") ? go(302, "https://inner.example/a.png")
                : ok(PNG), false);
        fails(c, LINK, ANY, "link-error", "host, skins.example, reason, inner.example is not a public");
        fails(c, "https://mixed.example/a.png", ANY, "link-error", "mixed.example is not a public");
        // Only the first request, to skins.example, was sent: the redirect to inner.example and
        // the mixed host both failed before contact.
        assertEquals(1, asked.size());
        c = client(u -> go(302, "http://127.0.0.1:8080/a.png"), false);
        fails(c, LINK, ANY, "link-error", "redirect to a link that is not allowed");
    }

    /**
     * asked.size() is read after the add, so the server answers /1.png, /2.png and /3.png to
     * requests 1 to 3, and the file to request 4; get(3) is that fourth request.
     */
    @Test
    void threeRedirectsAreFollowedAndTheFourthFails() throws SkinException {
        // Relative destinations /1.png, /2.png, /3.png, then the file.
        LinkClient c = client(u -> asked.size() <= 3 ? go(301, "/" + asked.size() + ".png") : ok(PNG), false);
        assertArrayEquals(PNG, c.fetch(SkinLink.parse(LINK, false), ANY));
        assertEquals(URI.create("https://skins.example/3.png"), asked.get(3));
        asked.clear();
        // A server that always redirects is contacted 4 times, the original plus three redirects,
        // before the fourth redirect fails.
        fails(client(u -> go(307, "/again.png"), false), LINK, ANY, "link-error", "too many redirects");
        assertEquals(4, asked.size());
    }

    @Test
    void theAllowListHoldsForEveryHopAlsoWithLocalLinks() throws SkinException {
        List<String> only = List.of("skins.example");
        LinkClient c = client(u -> u.getHost().equals("skins.example") ? go(302, "https://cdn.example/a.png")
                : ok(PNG), false);
        // other.example, unknown to the dns, must fail on the list before any lookup.
        fails(c, "https://other.example/a.png", only, "host-not-allowed", "other.example");
        fails(c, LINK, only, "host-not-allowed", "host, cdn.example,");
        // Only skins.example was contacted; the redirect to cdn.example failed on the list.
        assertEquals(1, asked.size());
        assertArrayEquals(PNG, c.fetch(SkinLink.parse(LINK, false), List.of("skins.example", "*.example")));
        // Local links skip every lookup (now all unknown), not the list.
        dns.clear();
        // With the dns empty any lookup would fail, so success shows local links skip lookups; the
        // port picks the answer.
        c = client(u -> u.getPort() == 8080 ? ok(PNG) : go(302, "http://127.0.0.1:8080/b.png"), true);
        assertArrayEquals(PNG, c.fetch(SkinLink.parse("http://localhost/a.png", true), ANY));
        fails(c, "http://localhost/a.png", List.of("localhost"), "host-not-allowed", "127.0.0.1");
    }

    @Test
    void badAnswersAndUnknownHostsAreLinkErrors() throws SkinException {
        // Each fake server maps to the expected message text; 1048577 is one byte over 1048576.
        Map<String, LinkClient.Http> cases = Map.of(
                "larger than 1 MB", u -> ok(new byte[1048577]),
                "HTTP 404 from skins.example", u -> go(404, null),
                "redirect without a destination", u -> go(302, " "),
                "redirect to an invalid link", u -> go(302, "/a b^.png"),
                "no answer from skins.example", u -> {
                    throw new IOException("reset");
                });
        for (Map.Entry<String, LinkClient.Http> e : cases.entrySet()) {
            fails(client(e.getValue(), false), LINK, ANY, "link-error", e.getKey());
        }
        // A host with no addresses fails the same way as an unknown one.
        dns.put("empty.example", "");
        for (String host : List.of("nowhere.example", "empty.example")) {
            fails(client(u -> ok(PNG), false), "https://" + host + "/", ANY, "link-error", host + " does not exist");
        }
    }
}
