/*
 * The geometry the statues rest on: a standing skin fills the requested height, its parts take
 * their own texture colours in the right places, a facing turns the statue, and poses and the
 * outer layer change the shape.
 */
package dev.leo.skinstatues.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.leo.skinstatues.skin.Skin;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class VoxelizerTest {

    private static Skin example(boolean cape) throws Exception {
        try (InputStream in = VoxelizerTest.class.getResourceAsStream("/skins/Example.png");
             InputStream c = VoxelizerTest.class.getResourceAsStream("/skins/Example-cape.png")) {
            return Skin.read(in.readAllBytes(), false, cape ? c.readAllBytes() : null);
        }
    }

    private static VoxelGrid run(Skin skin, Pose pose, double height, double yaw, boolean overlay) {
        return Voxelizer.run(skin, pose, new Voxelizer.Options(height, yaw, overlay, 0.5, 128, true));
    }

    private static int colourAt(VoxelGrid g, int x, int y, int z) {
        for (int i = 0; i < g.size(); i++) {
            if (g.x(i) == x && g.y(i) == y && g.z(i) == z) return g.color(i) & 0xFFFFFF;
        }
        return -1;
    }

    @Test
    void standingStatueHasTheHeightAndThePartColours() throws Exception {
        VoxelGrid g = run(example(false), Pose.STANDING, 32, 0, true);
        assertEquals(32, g.height());
        // Full-size statue: 16 wide (arms included), 8 deep (the head), and hollow inside.
        assertEquals(16, g.maxX() - g.minX() + 1);
        assertEquals(8, g.maxZ() - g.minZ() + 1);
        assertTrue(g.size() < 16 * 4 * 32);
        Set<Long> cells = new HashSet<>();
        for (int i = 0; i < g.size(); i++) assertTrue(cells.add(VoxelGrid.key(g.x(i), g.y(i), g.z(i))));
        // Head on top, shirt in the middle, right leg (navy) at the -x foot, left leg (brown) at +x.
        assertEquals(0xC7966E, colourAt(g, 0, 31, 3));
        assertEquals(0x2878C8, colourAt(g, 0, 18, 1));
        assertEquals(0x323278, colourAt(g, -2, 0, 1));
        assertEquals(0x6E4628, colourAt(g, 1, 0, 1));
        // Right arm (red) at -x, left arm (green) at +x.
        assertEquals(0xC83C3C, colourAt(g, -7, 16, 1));
        assertEquals(0x3CAA50, colourAt(g, 6, 16, 1));
    }

    @Test
    void facingPosesCapeAndSizeChangeTheShape() throws Exception {
        Skin skin = example(true);
        VoxelGrid south = run(skin, Pose.STANDING, 32, 0, false);
        VoxelGrid east = run(skin, Pose.STANDING, 32, 270, false);
        assertEquals(south.maxX() - south.minX(), east.maxZ() - east.minZ());
        assertEquals(south.size(), east.size());
        // The cape hangs behind the body (negative z when facing south).
        assertEquals(0xA01E1E, colourAt(south, 0, 12, -3));
        assertEquals(-1, colourAt(run(example(false), Pose.STANDING, 32, 0, false), 0, 12, -3));

        Pose armForward = new Pose("up", Map.of(Pose.Part.RIGHT_ARM, new Pose.Angles(90, 0, 0, 0)));
        VoxelGrid forward = run(example(false), armForward, 32, 0, false);
        assertTrue(forward.maxZ() > 6, "the arm points forward, past the head");

        VoxelGrid small = run(example(false), Pose.STANDING, 8, 0, false);
        assertEquals(8, small.height());
        assertNotEquals(0, small.size());
    }
}
