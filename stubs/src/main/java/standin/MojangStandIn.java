/*
 * Stand-in for Mojang's profile, session and texture services, written for this project.
 * It serves the PNG skins of a folder over HTTP (name to id, id to textured profile, texture
 * files), listening on 127.0.0.1 only, with no networking beyond 127.0.0.1.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A small HTTP server on 127.0.0.1 standing in for Mojang's profile, session and texture
 * services. Each {@code <Name>.png} in its folder is a player's skin, with an optional
 * {@code <Name>.yml} sidecar ({@code slim: true}) and an optional {@code <Name>-cape.png}.
 * The folder is read again at every request.
 */
public final class MojangStandIn {
    private static final String NAMES = "/users/profiles/minecraft/";
    private static final String SESSIONS = "/session/minecraft/profile/";
    private static final String TEXTURES = "/textures/";

    private final HttpServer server;
    private final Path folder;

    private MojangStandIn(HttpServer server, Path folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Starts a stand-in on the given port (0 for any free port) serving the given folder. */
    public static MojangStandIn start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MojangStandIn standIn = new MojangStandIn(server, folder);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, such as {@code http://127.0.0.1:25580}. */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    /** Stops the server. */
    public void stop() {
        server.stop(0);
    }

    /** The offline-mode id of a name, as 32 hex digits with no dashes. */
    static String idOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString().replace("-", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean get = exchange.getRequestMethod().equals("GET");
            if (get && path.startsWith(NAMES)) {
                String asked = path.substring(NAMES.length());
                Optional<String> name = skins().filter(n -> n.equalsIgnoreCase(asked)).findFirst();
                JsonObject json = new JsonObject();
                json.addProperty(name.isPresent() ? "id" : "path", name.isPresent() ? idOf(name.get()) : path);
                json.addProperty(name.isPresent() ? "name" : "errorMessage",
                        name.orElse("Couldn't find any profile with name " + asked));
                send(exchange, name.isPresent() ? 200 : 404, "application/json", json.toString());
            } else if (get && path.startsWith(SESSIONS)) {
                String id = path.substring(SESSIONS.length()).replace("-", "");
                Optional<String> name = skins().filter(n -> idOf(n).equalsIgnoreCase(id)).findFirst();
                if (name.isPresent()) {
                    send(exchange, 200, "application/json", profile(name.get()).toString());
                } else {
                    exchange.sendResponseHeaders(204, -1);
                }
            } else {
                String file = get && path.startsWith(TEXTURES) ? path.substring(TEXTURES.length()) : "";
                Optional<Path> png = pngs().filter(p -> p.getFileName().toString().equalsIgnoreCase(file)).findFirst();
                if (png.isPresent()) {
                    send(exchange, 200, "image/png", Files.readAllBytes(png.get()));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        }
    }

    /** The session answer for a known skin name: id, name and the base64 textures property. */
    private JsonObject profile(String name) throws IOException {
        JsonObject textures = new JsonObject();
        JsonObject skin = url(name + ".png");
        Path sidecar = folder.resolve(name + ".yml");
        if (Files.isRegularFile(sidecar) && Files.readAllLines(sidecar).stream()
                .anyMatch(line -> line.replace(" ", "").equalsIgnoreCase("slim:true"))) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("model", "slim");
            skin.add("metadata", metadata);
        }
        textures.add("SKIN", skin);
        if (Files.isRegularFile(folder.resolve(name + "-cape.png"))) {
            textures.add("CAPE", url(name + "-cape.png"));
        }
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", idOf(name));
        value.addProperty("profileName", name);
        value.add("textures", textures);
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject json = new JsonObject();
        json.addProperty("id", idOf(name));
        json.addProperty("name", name);
        json.add("properties", properties);
        return json;
    }

    private JsonObject url(String file) {
        JsonObject json = new JsonObject();
        json.addProperty("url", base() + TEXTURES + file);
        return json;
    }

    /** The PNG files of the folder, read now. */
    private Stream<Path> pngs() throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.toString().toLowerCase().endsWith(".png") && Files.isRegularFile(p))
                    .toList().stream();
        }
    }

    /** The skin names of the folder: PNG files not ending in {@code -cape.png}, without extension. */
    private Stream<String> skins() throws IOException {
        return pngs().map(p -> p.getFileName().toString())
                .filter(n -> !n.toLowerCase().endsWith("-cape.png"))
                .map(n -> n.substring(0, n.length() - 4));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Runs the stand-in: {@code MojangStandIn <port> <folder>}, until killed. */
    public static void main(String[] args) throws IOException {
        MojangStandIn standIn = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Mojang stand-in on " + standIn.base() + " serving " + standIn.folder);
    }
}
