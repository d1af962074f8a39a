/*
 * Skins by Mojang name on an injected Http that answers like Mojang's services: the profile, the
 * session textures with the arm model and cape, and each way a lookup fails.
 */
package dev.leo.skinstatues.skin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MojangClientTest {

    private static final String TEX = "http://textures.minecraft.net/texture/";

    /** Answers by URI path, as Mojang's services would; unknown paths are 404. */
    private final Map<String, LinkClient.Response> answers = new HashMap<>();
    private final List<String> asked = new ArrayList<>();
    private final MojangClient client = new MojangClient(uri -> {
        asked.add(uri.getPath());
        return answers.getOrDefault(uri.getPath(), new LinkClient.Response(404, null, new byte[0]));
    });

    private void answer(String path, int status, String body) {
        answers.put(path, new LinkClient.Response(status, null, body.replace('\'', '"').getBytes(UTF_8)));
    }

    /** A player's profile id and session profile whose textures property decodes to the given JSON. */
    private void player(String name, String id, String textures) {
        answer("/users/profiles/minecraft/" + name, 200, "{'id':'" + id + "','name':'" + name + "'}");
        String value = Base64.getEncoder().encodeToString(textures.replace('\'', '"').getBytes(UTF_8));
        answer("/session/minecraft/profile/" + id, 200,
                "{'id':'" + id + "','properties':[{'name':'textures','value':'" + value + "'}]}");
    }

    private String fails(String name) {
        return assertThrows(SkinException.class, () -> client.fetch(name), name).key();
    }

    @Test
    void fetchesTheSkinItsArmModelAndTheCape() throws SkinException {
        player("Alex", "a1", "{'textures':{'SKIN':{'url':'" + TEX + "s1',"
                + "'metadata':{'model':'slim'}},'CAPE':{'url':'" + TEX + "c1'}}}");
        answer("/texture/s1", 200, "skin");
        answer("/texture/c1", 200, "cape");
        MojangClient.Download d = client.fetch("Alex");
        assertTrue(d.slim());
        assertArrayEquals("skin".getBytes(UTF_8), d.skin());
        assertArrayEquals("cape".getBytes(UTF_8), d.cape());
        // No metadata means classic arms; no CAPE means no cape.
        player("Steve", "b2", "{'textures':{'SKIN':{'url':'" + TEX + "s1'}}}");
        d = client.fetch("Steve");
        assertFalse(d.slim());
        assertNull(d.cape());
    }

    @Test
    void unknownNamesAreUnknownPlayer() {
        assertEquals("unknown-player", fails("not a name!"));
        assertTrue(asked.isEmpty());
        assertEquals("unknown-player", fails("Nobody")); // profile 404
        answer("/users/profiles/minecraft/Gone", 200, "{'id':'g1'}"); // session 404
        assertEquals("unknown-player", fails("Gone"));
    }

    @Test
    void badAnswersAreMojangErrorOrSkinNotFound() {
        // Not JSON, an error status, a SKIN that is no object, textures that are not base64.
        answer("/users/profiles/minecraft/Junk", 200, "<html>busy</html>");
        answer("/users/profiles/minecraft/Busy", 500, "{}");
        player("Odd", "h8", "{'textures':{'SKIN':'" + TEX + "s1'}}");
        answer("/users/profiles/minecraft/Garbled", 200, "{'id':'g7'}");
        answer("/session/minecraft/profile/g7", 200, "{'properties':[{'name':'textures','value':'%%%'}]}");
        for (String name : List.of("Junk", "Busy", "Odd", "Garbled")) {
            assertEquals("mojang-error", fails(name), name);
        }
        player("Bare", "c3", "{'textures':{}}");
        assertEquals("skin-not-found", fails("Bare"));
    }
}
