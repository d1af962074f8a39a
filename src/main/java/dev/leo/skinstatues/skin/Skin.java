/*
 * A decoded player skin: 64x64 ARGB pixels in the game's layout, the arm model and an optional
 * 64x32 cape. read decodes the PNG bytes; a legacy 64x32 skin is widened to 64x64 by copying the
 * right arm and leg into the left ones, mirrored, as the game does. Anything that is not such an
 * image becomes an invalid-skin SkinException. Instances are immutable and safe to share between
 * threads.
 */
package dev.leo.skinstatues.skin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A player skin with its arm model and optional cape.
 */
public final class Skin {

    private static final int SIZE = 64;

    private final int[] pixels;
    private final int[] cape;
    private final boolean slim;

    private Skin(int[] pixels, int[] cape, boolean slim) {
        this.pixels = pixels;
        this.cape = cape;
        this.slim = slim;
    }

    /**
     * Decodes a skin.
     *
     * @param png  a 64x64 or legacy 64x32 PNG
     * @param slim whether the arms are 3 pixels wide
     * @param cape a 64x32 cape PNG, or {@code null}
     */
    public static Skin read(byte[] png, boolean slim, byte[] cape) throws SkinException {
        BufferedImage img = image(png, "the skin");
        if (img.getWidth() != SIZE || (img.getHeight() != SIZE && img.getHeight() != SIZE / 2)) {
            throw invalid("the skin is " + img.getWidth() + "x" + img.getHeight() + ", not 64x64 or 64x32");
        }
        int[] px = new int[SIZE * SIZE];
        img.getRGB(0, 0, SIZE, img.getHeight(), px, 0, SIZE);
        if (img.getHeight() == SIZE / 2) {
            // Legacy skins have one arm and one leg: the left ones are the right ones, mirrored.
            mirrorLimb(px, 0, 16, 16, 48);
            mirrorLimb(px, 40, 16, 32, 48);
        }
        int[] capePx = null;
        if (cape != null) {
            BufferedImage c = image(cape, "the cape");
            if (c.getWidth() != SIZE || c.getHeight() != SIZE / 2) {
                throw invalid("the cape is " + c.getWidth() + "x" + c.getHeight() + ", not 64x32");
            }
            capePx = c.getRGB(0, 0, SIZE, SIZE / 2, null, 0, SIZE);
        }
        return new Skin(px, capePx, slim);
    }

    private static BufferedImage image(byte[] png, String what) throws SkinException {
        BufferedImage img;
        try {
            img = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException | RuntimeException e) {
            img = null;
        }
        if (img == null) throw invalid(what + " is not a PNG image");
        return img;
    }

    private static SkinException invalid(String reason) {
        return new SkinException("invalid-skin", "reason", reason);
    }

    /**
     * Copies the 4x12x4 limb whose texture starts at (su, sv) to (du, dv), as its mirror image:
     * every face is flipped left to right, and the outer and inner sides swap places.
     */
    private static void mirrorLimb(int[] px, int su, int sv, int du, int dv) {
        // {source x, destination x, y, width, height} of the top, bottom, sides, front and back.
        int[][] faces = {
            {4, 4, 0, 4, 4}, {8, 8, 0, 4, 4},
            {0, 8, 4, 4, 12}, {8, 0, 4, 4, 12}, {4, 4, 4, 4, 12}, {12, 12, 4, 4, 12}};
        for (int[] f : faces) {
            for (int y = 0; y < f[4]; y++) {
                for (int x = 0; x < f[3]; x++) {
                    px[(dv + f[2] + y) * SIZE + du + f[1] + f[3] - 1 - x] =
                            px[(sv + f[2] + y) * SIZE + su + f[0] + x];
                }
            }
        }
    }

    /** The 0xAARRGGBB pixel, or 0 outside the image. */
    public int pixel(int x, int y) {
        return x < 0 || y < 0 || x >= SIZE || y >= SIZE ? 0 : pixels[y * SIZE + x];
    }

    /** The 0xAARRGGBB cape pixel, or 0 outside the cape or without one. */
    public int capePixel(int x, int y) {
        return cape == null || x < 0 || y < 0 || x >= SIZE || y >= SIZE / 2 ? 0 : cape[y * SIZE + x];
    }

    public boolean slim() {
        return slim;
    }

    /** The same pixels with the other arm model. */
    public Skin withSlim(boolean slim) {
        return new Skin(pixels, cape, slim);
    }

    public boolean hasCape() {
        return cape != null;
    }

    /** Whether any pixel of the hat layer's faces is at least this opaque. */
    public boolean hasHat(int alpha) {
        for (int y = 0; y < 16; y++) {
            // The top row holds only the top and bottom faces (x 40..55); the side row is full.
            for (int x = y < 8 ? 40 : 32; x < (y < 8 ? 56 : 64); x++) {
                if (pixel(x, y) >>> 24 >= alpha) return true;
            }
        }
        return false;
    }
}
