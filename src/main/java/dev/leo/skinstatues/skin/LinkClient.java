/*
 * Downloads a skin image while keeping every hop inside the host allow-list and, unless local
 * links are enabled, inside public addresses. fetch loops over hops. check validates the current
 * link, then the injected Http makes one request. A redirect status resolves its Location against
 * the current address and re-parses it through SkinLink before the next check. Failures are
 * reported through error against the host the caller passed, not the hop that failed. realHttp and
 * realResolver supply the production network implementations.
 */
package dev.leo.skinstatues.skin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The download core, with injected name lookup and fetching, so the security
 * decisions can be tested without a server.
 *
 * <p>Unless local links are allowed, every host, the original one and each
 * redirect destination, must resolve to public internet addresses only.
 */
public final class LinkClient {

    /**
     * The fourth redirect status in a row fails, since hop has reached 3 by then.
     */
    public static final int MAX_REDIRECTS = 3;

    /**
     * Reads one address and returns the status plus, for redirects, the raw
     * {@code Location} value (may be relative or invalid).
     */
    public interface Http {

        /** Status, raw redirect value and body when status 200. */
        Response get(URI uri) throws IOException;
    }

    /**
     * location is null when the header is absent, and realHttp fills body only for status 200,
     * leaving it empty otherwise.
     */
    public record Response(int status, String location, byte[] body) {
    }

    /** Name lookup, injectable so that tests avoid the real network. */
    public interface Resolver {

        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    private final Http http;
    private final Resolver resolver;
    private final boolean localLinks;

    public LinkClient(Http http, Resolver resolver, boolean localLinks) {
        this.http = http;
        this.resolver = resolver;
        this.localLinks = localLinks;
    }

    /** Whether links to non-public addresses are allowed. */
    public boolean localLinks() {
        return localLinks;
    }

    /**
     * Fetches a validated link and returns the raw PNG, following redirects.
     * Every address, the original one and each redirect, is checked before the
     * connection is made.
     */
    public byte[] fetch(SkinLink link, List<String> allowedHosts) throws SkinException {
        // at is the hop being checked and fetched, while link stays fixed for error messages.
        SkinLink at = link;
        int hop = 0;
        for (;;) {
            // Runs before every request, including after redirects, so a redirect cannot reach a
            // host the first link could not.
            check(at, allowedHosts, link);
            Response r;
            try {
                r = http.get(at.uri());
            } catch (IOException e) {
                throw error(link, "no answer from " + at.host());
            }
            int s = r.status();
            if (s == 301 || s == 302 || s == 303 || s == 307 || s == 308) {
                if (hop >= MAX_REDIRECTS) {
                    throw error(link, "too many redirects");
                }
                if (r.location() == null || r.location().isBlank()) {
                    throw error(link, "redirect without a destination");
                }
                // resolve may throw on invalid characters (for example ^)
                String next;
                try {
                    next = at.uri().resolve(r.location().trim()).toString();
                } catch (IllegalArgumentException e) {
                    throw error(link, "redirect to an invalid link");
                }
                try {
                    // Re-parsing applies the same link rules, with the same localLinks setting, as
                    // the original link got.
                    at = SkinLink.parse(next, localLinks);
                } catch (SkinException e) {
                    throw error(link, "redirect to a link that is not allowed ("
                            + e.args()[1] + ")");
                }
                hop++;
                continue;
            }
            if (s != 200) {
                throw error(link, "HTTP " + s + " from " + at.host());
            }
            // 1048576 bytes is 1 MiB; realHttp reads at most one byte more, so a 1048577-byte body
            // means the file was too big.
            if (r.body().length > 1048576) {
                throw error(link, "the file is larger than 1 MB");
            }
            return r.body();
        }
    }

    private void check(SkinLink at, List<String> allowedHosts, SkinLink original)
            throws SkinException {
        // The allow-list check runs before any lookup and holds even when local links are allowed.
        checkHost(at.host(), allowedHosts);
        // With local links allowed, the address check is skipped.
        if (localLinks) {
            return;
        }
        InetAddress[] all;
        try {
            all = resolver.resolve(at.host());
        } catch (UnknownHostException e) {
            throw error(original, "the site " + at.host() + " does not exist");
        }
        // A null or empty answer is treated like an unknown host.
        if (all == null || all.length == 0) {
            throw error(original, "the site " + at.host() + " does not exist");
        }
        // all addresses count: one private answer is enough for the guard
        for (InetAddress a : all) {
            if (!LinkPolicy.isPublic(a)) {
                throw error(original, at.host() + " is not a public internet address");
            }
        }
    }

    /** Refuses a host the allow-list does not take, with {@code host-not-allowed}. */
    static void checkHost(String host, List<String> allowedHosts) throws SkinException {
        if (!LinkPolicy.hostAllowed(host, allowedHosts)) {
            throw new SkinException("host-not-allowed", "host", host,
                    "hosts", String.join(", ", allowedHosts));
        }
    }

    private static SkinException error(SkinLink link, String reason) {
        // Always names the original link's host, whichever hop failed.
        return new SkinException("link-error", "host", link.host(),
                "reason", reason);
    }

    /** Real name resolution. */
    public static Resolver realResolver() {
        // Returns every address the system resolver knows for the name, so check can test them
        // all.
        return InetAddress::getAllByName;
    }

    /**
     * Real fetching. Redirects are parsed manually by {@link #fetch} and never
     * followed automatically. A read timeout cannot interrupt a blocking
     * stream, so the async future is cancelled instead when its deadline
     * expires.
     */
    public static Http realHttp() {
        // Automatic redirects stay off so that fetch can check each destination before connecting.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        return uri -> {
            HttpRequest req = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(8))
                    .header("User-Agent", "SkinStatues")
                    .header("Accept", "image/png")
                    .GET()
                    .build();
            // Holds the body stream once headers arrive, so the timeout path can close it from
            // outside the future.
            AtomicReference<InputStream> open = new AtomicReference<>();
            CompletableFuture<Response> f = client
                    .sendAsync(req, HttpResponse.BodyHandlers.ofInputStream())
                    .thenApply(res -> {
                        open.set(res.body());
                        try (InputStream stream = res.body()) {
                            // one extra byte detects "too large" without
                            // buffering more than 1 MiB + 1
                            byte[] body = res.statusCode() == 200
                                    ? stream.readNBytes(1048577)
                                    : new byte[0];
                            // Location is taken whatever the status; fetch only uses it for
                            // redirect statuses.
                            return new Response(res.statusCode(),
                                    res.headers().firstValue("Location").orElse(null),
                                    body);
                        } catch (IOException e) {
                            throw new CompletionException(e);
                        }
                    });
            try {
                // One 8-second deadline covers headers and body together.
                return f.get(8, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // Besides cancelling, the stream is closed if headers had already arrived.
                f.cancel(true);
                InputStream in = open.get();
                if (in != null) {
                    in.close();
                }
                throw new IOException("timed out");
            } catch (ExecutionException e) {
                // The wrapped cause is passed on, so fetch sees the underlying failure as an
                // IOException.
                throw new IOException(e.getCause());
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers up the stack can still see it.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted");
            }
        };
    }
}
