/*
 * A colour in CIE L*a*b* (D65 white point), where straight-line distance roughly follows how
 * different two colours look. of converts a 0xRRGGBB sRGB colour: the channels are linearised,
 * turned into XYZ, scaled by the white point and passed through the Lab curve. BlockPalette
 * compares colours with distance2, which skips the square root since only the order matters.
 */
package dev.leo.skinstatues.color;

/** A CIE L*a*b* colour (D65). */
public record Lab(double l, double a, double b) {

    /** D65 reference white, XYZ with Y = 1. */
    private static final double XN = 0.95047, YN = 1.0, ZN = 1.08883;

    /** The Lab value of a 0xRRGGBB sRGB colour; any alpha bits are ignored. */
    public static Lab of(int rgb) {
        double r = linear((rgb >> 16) & 0xFF);
        double g = linear((rgb >> 8) & 0xFF);
        double bl = linear(rgb & 0xFF);
        double x = 0.4124564 * r + 0.3575761 * g + 0.1804375 * bl;
        double y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * bl;
        double z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * bl;
        double fx = f(x / XN), fy = f(y / YN), fz = f(z / ZN);
        return new Lab(116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz));
    }

    /** Squared Euclidean distance to another colour. */
    public double distance2(Lab o) {
        double dl = l - o.l, da = a - o.a, db = b - o.b;
        return dl * dl + da * da + db * db;
    }

    /** Undoes the sRGB transfer curve of one 0..255 channel. */
    private static double linear(int c) {
        double v = c / 255.0;
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double f(double t) {
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }
}
