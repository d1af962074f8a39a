/*
 * Skin decoding: legacy 64x32 skins get mirrored left limbs, wrong images are refused, and the hat
 * layer is found by its faces and the alpha threshold.
 */
package dev.leo.skinstatues.skin;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SkinTest {

    /** A w x h PNG, transparent but for the given {x, y, argb} triples; shared by the skin tests. */
    static byte[] png(int w, int h, int... xyArgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < xyArgb.length; i += 3) {
            img.setRGB(xyArgb[i], xyArgb[i + 1], xyArgb[i + 2]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Test
    void legacySkinGetsItsLeftLimbsMirroredFromTheRightOnes() throws SkinException {
        // Right leg: outer side's first column (0,20), front's first and last (4,20), (7,20);
        // right arm: front's first column (44,20).
        int[] marks = {0, 20, 0xFF0000AA, 4, 20, 0xFF0000BB, 7, 20, 0xFF0000CC, 44, 20, 0xFF0000DD};
        Skin legacy = Skin.read(png(64, 32, marks), false, null);
        assertEquals(0xFF0000AA, legacy.pixel(27, 52)); // left leg, side face at 24..27, flipped
        assertEquals(0xFF0000BB, legacy.pixel(23, 52)); // left leg front 20..23, flipped
        assertEquals(0xFF0000CC, legacy.pixel(20, 52));
        assertEquals(0xFF0000DD, legacy.pixel(39, 52)); // left arm front 36..39, flipped
        // A 64x64 skin keeps its own left limbs.
        assertEquals(0, Skin.read(png(64, 64, marks), false, null).pixel(27, 52));
    }

    @Test
    void wrongSizesAndNonPngAreInvalidSkin() {
        for (byte[] bad : List.of(png(32, 32), png(64, 48), "GIF89a not a png".getBytes(StandardCharsets.UTF_8))) {
            assertEquals("invalid-skin", assertThrows(SkinException.class,
                    () -> Skin.read(bad, false, null)).key());
        }
        // The cape must be 64x32.
        assertEquals("invalid-skin", assertThrows(SkinException.class,
                () -> Skin.read(png(64, 64), false, png(64, 64))).key());
    }

    @Test
    void hasHatLooksOnlyAtTheHatFacesAndTheAlphaThreshold() throws SkinException {
        // Opaque head (8,8) and the unused corners of the hat's top row (32,0), (60,7) are no hat.
        assertFalse(Skin.read(png(64, 64, 8, 8, -1, 32, 0, -1, 60, 7, -1), false, null).hasHat(1));
        assertTrue(Skin.read(png(64, 64, 40, 0, 0xFF000000), false, null).hasHat(255));
        Skin faint = Skin.read(png(64, 64, 63, 15, 0x80FFFFFF), false, null);
        assertTrue(faint.hasHat(128));
        assertFalse(faint.hasHat(129));
    }
}
