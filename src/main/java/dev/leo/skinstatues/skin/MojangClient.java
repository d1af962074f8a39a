/*
 * Looks a player name up with Mojang's services: the profile id from the API, then the session
 * profile, whose base64 "textures" property names the skin (and whether its arms are slim) and the
 * cape, then both PNGs. Every request goes through the injected LinkClient.Http, so tests can
 * answer them without a network. The system property skinstatues.test.mojang (testing only) gives
 * a base address that replaces both Mojang hosts, so a run can use a local stand-in.
 */
package dev.leo.skinstatues.skin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Downloads the skin of a Minecraft player by name.
 */
public final class MojangClient {

    /** A Minecraft player name: 3 to 16 letters, digits or '_'. */
    public static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /** A downloaded skin: the raw PNG, its arm model and the cape PNG or {@code null}. */
    public record Download(byte[] skin, boolean slim, byte[] cape) {}

    private final LinkClient.Http http;
    private final String api;
    private final String session;

    public MojangClient(LinkClient.Http http) {
        this.http = http;
        // TEST-ONLY: one local base address for both services.
        String test = System.getProperty("skinstatues.test.mojang");
        this.api = test != null ? test : "https://api.mojang.com";
        this.session = test != null ? test : "https://sessionserver.mojang.com";
    }

    /** The real network, through the same client as skin links. */
    public static LinkClient.Http realHttp() {
        return LinkClient.realHttp();
    }

    /**
     * The skin of a player. An unknown name is {@code unknown-player}; a service that fails or
     * answers something unexpected is {@code mojang-error}.
     */
    public Download fetch(String name) throws SkinException {
        if (!NAME.matcher(name).matches()) throw new SkinException("unknown-player", "name", name);
        LinkClient.Response r = get(api + "/users/profiles/minecraft/" + name);
        if (r.status() == 204 || r.status() == 404) throw new SkinException("unknown-player", "name", name);
        String id = string(json(ok(r)), "id");
        LinkClient.Response p = get(session + "/session/minecraft/profile/" + id);
        if (p.status() == 204 || p.status() == 404) throw new SkinException("unknown-player", "name", name);
        JsonObject textures = null;
        try {
            for (JsonElement e : json(ok(p)).getAsJsonArray("properties")) {
                JsonObject prop = e.getAsJsonObject();
                if ("textures".equals(string(prop, "name"))) {
                    String decoded = new String(Base64.getDecoder().decode(string(prop, "value")),
                            StandardCharsets.UTF_8);
                    textures = JsonParser.parseString(decoded).getAsJsonObject().getAsJsonObject("textures");
                }
            }
        } catch (RuntimeException e) {
            throw error("unexpected answer from the session service");
        }
        if (textures == null || !textures.has("SKIN")) {
            throw new SkinException("skin-not-found", "name", name);
        }
        try {
            JsonObject skin = textures.getAsJsonObject("SKIN");
            JsonObject meta = skin.getAsJsonObject("metadata");
            boolean slim = meta != null && meta.has("model") && "slim".equals(meta.get("model").getAsString());
            byte[] png = ok(get(string(skin, "url"))).body();
            byte[] cape = textures.has("CAPE")
                    ? ok(get(string(textures.getAsJsonObject("CAPE"), "url"))).body() : null;
            return new Download(png, slim, cape);
        } catch (ClassCastException | IllegalStateException e) {
            throw error("unexpected answer from the session service");
        }
    }

    private LinkClient.Response get(String address) throws SkinException {
        try {
            return http.get(URI.create(address));
        } catch (IOException | IllegalArgumentException e) {
            throw error("no answer from " + address.replaceFirst("^\\w+://([^/]*).*$", "$1"));
        }
    }

    private static LinkClient.Response ok(LinkClient.Response r) throws SkinException {
        if (r.status() != 200) throw error("HTTP " + r.status());
        return r;
    }

    private static JsonObject json(LinkClient.Response r) throws SkinException {
        try {
            return JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonSyntaxException | IllegalStateException e) {
            throw error("unexpected answer from Mojang");
        }
    }

    private static String string(JsonObject o, String key) throws SkinException {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) throw error("unexpected answer from Mojang");
        return e.getAsString();
    }

    private static SkinException error(String reason) {
        return new SkinException("mojang-error", "reason", reason);
    }
}
