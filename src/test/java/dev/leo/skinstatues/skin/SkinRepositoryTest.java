/*
 * Where a skin comes from: skins/ first whatever the case of the name, then the cache while it is
 * younger than the configured hours by a fixed clock, then a download.
 */
package dev.leo.skinstatues.skin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives SkinRepository over a temporary root with a fake Http and a fixed clock, checking which
 * source each load reports. Each repository(millis) call builds a new repository over the same
 * skins and cache folders, so a later call sees what an earlier one cached. All of them share the
 * asked list, which counts requests across calls.
 */
class SkinRepositoryTest {

    /**
     * SKIN is 64x64 with one marked pixel at (8,8); CAPE is 64x32, the size a cape must have, with
     * one at (1,1).
     */
    private static final byte[] SKIN = SkinTest.png(64, 64, 8, 8, 0xFF112233);
    private static final byte[] CAPE = SkinTest.png(64, 32, 1, 1, 0xFF00FF00);

    @TempDir Path root;
    private final List<URI> asked = new ArrayList<>();
    /**
     * Spliced into the session textures JSON; emptying it makes later downloads come without a
     * cape URL.
     */
    private String cape = ",'CAPE':{'url':'http://t.example/cape'}";

    /** A repository whose clock shows the given time; Mojang's services and a skin site answer by path. */
    private SkinRepository repository(long millis) {
        LinkClient.Http http = uri -> {
            asked.add(uri);
            String p = uri.getPath();
            String textures = "{'textures':{'SKIN':{'url':'http://t.example/skin','metadata':{'model':'slim'}}"
                    + cape + "}}";
            // Any path under /users/ is the profile lookup; every other non-image path gets the
            // session profile, so the session URL's exact form does not matter here.
            String json = p.startsWith("/users/") ? "{'id':'a1'}" : "{'properties':[{'name':'textures','value':'"
                    + Base64.getEncoder().encodeToString(textures.replace('\'', '"').getBytes(UTF_8)) + "'}]}";
            byte[] body = p.equals("/skin") || p.equals("/steve.png") ? SKIN : p.equals("/cape") ? CAPE
                    : json.replace('\'', '"').getBytes(UTF_8);
            return new LinkClient.Response(200, null, body);
        };
        LinkClient links = new LinkClient(http,
                host -> new InetAddress[] {InetAddress.getByName("93.184.216.34")}, false);
        // The clock stands millis after a fixed instant, so a test moves time forward by building
        // a new repository.
        return new SkinRepository(root.resolve("skins"), root.resolve("cache"), new MojangClient(http), links,
                Clock.fixed(Instant.ofEpochMilli(1_700_000_000_000L + millis), ZoneOffset.UTC));
    }

    @Test
    void aLocalSkinIsFoundWhateverTheCaseWithItsSidecarAndCape() throws Exception {
        Path skins = Files.createDirectories(root.resolve("skins"));
        Files.write(skins.resolve("Steve.png"), SKIN);
        Files.writeString(skins.resolve("Steve.yml"), "slim: true\n");
        Files.write(skins.resolve("Steve-cape.png"), CAPE);
        SkinRepository.Result r = repository(0).load("sTEVE", true, 24);
        assertEquals("skins/Steve.png", r.source());
        assertTrue(r.skin().slim());
        assertEquals(0xFF112233, r.skin().pixel(8, 8));
        assertEquals(0xFF00FF00, r.skin().capePixel(1, 1));
        // With the second argument false, a name absent from skins/ fails without any request, as
        // the empty asked list confirms.
        assertEquals("skin-not-found", assertThrows(SkinException.class,
                () -> repository(0).load("Alex", false, 24)).key());
        assertTrue(asked.isEmpty());
    }

    @Test
    void aMojangDownloadIsReusedWhileYoungerThanTheCacheHours() throws Exception {
        // Two hours in milliseconds (7,200,000); loads at one millisecond before and after it fall
        // on either side of the cache limit.
        long hours2 = 2 * 3_600_000L;
        assertEquals("Mojang", repository(0).load("Alex", true, 2).source());
        assertEquals(4, asked.size()); // profile, session, skin, cape
        SkinRepository.Result cached = repository(hours2 - 1).load("ALEX", true, 2);
        assertEquals("cache", cached.source());
        assertTrue(cached.skin().slim() && cached.skin().hasCape());
        assertEquals(4, asked.size());
        cape = ""; // the player has dropped the cape meanwhile
        // Past the limit the download repeats with three requests, taking the count from 4 to 7,
        // since no cape URL is offered now.
        assertEquals("Mojang", repository(hours2 + 1).load("alex", true, 2).source());
        assertEquals(7, asked.size());
        // The cape from the first download must not come back once the player has none.
        assertFalse(repository(hours2 + 2).load("Alex", true, 2).skin().hasCape()); // no stale cape in the cache
    }

    @Test
    void loadLinkDownloadsThroughLinkClientAndCaches() throws Exception {
        SkinRepository repo = repository(0);
        List<String> hosts = List.of("skins.example");
        SkinLink link = SkinLink.parse("https://skins.example/steve.png", false);
        assertEquals("skins.example", repo.loadLink(link, hosts, 24).source());
        assertEquals("cache", repo.loadLink(link, hosts, 24).source());
        assertEquals(1, asked.size());
        // The allowed hosts are checked even for a link that is already cached, so narrowing the
        // list refuses it.
        assertEquals("host-not-allowed", assertThrows(SkinException.class,
                () -> repo.loadLink(link, List.of("other.example"), 24)).key());
        SkinLink other = SkinLink.parse("https://other.example/steve.png", false);
        assertEquals("host-not-allowed", assertThrows(SkinException.class,
                () -> repo.loadLink(other, hosts, 24)).key());
    }
}
