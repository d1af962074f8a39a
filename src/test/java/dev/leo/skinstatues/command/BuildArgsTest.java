/*
 * The build options as a player types them: flags in any order, value flags, coordinates
 * (absolute or ~-relative) and each way a line can be wrong.
 */
package dev.leo.skinstatues.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Each case runs the real BuildArgs.parse on a typed line and checks either the parsed options or
 * the error key with its message arguments.
 */
class BuildArgsTest {

    /**
     * Every line gets the prefix "build Steve 32", so the start index 3 points at the first option
     * word; the two true arguments are the same in every case.
     */
    private static BuildArgs.Parsed parse(String line) {
        return BuildArgs.parse(("build Steve 32 " + line).trim().split(" "), 3, true, true);
    }

    @Test
    void readsPoseFlagsAndCoordinates() {
        BuildArgs b = parse("Waving --no-overlay --palette Wool --at ~1 64 -0.5 --facing EAST --world Nether --slim --slim")
                .args();
        assertEquals("waving", b.pose());
        assertEquals("wool", b.palette());
        assertFalse(b.overlay());
        // No cape flag was typed, so the cape stays on; the repeated --slim is accepted rather
        // than reported.
        assertTrue(b.cape());
        // EAST comes back as 270 degrees.
        assertEquals(270, b.facing());
        assertEquals("Nether", b.world());
        assertEquals(Boolean.TRUE, b.slim());
        assertTrue(b.relative());
        // Resolving floors the result: ~1 on 9.5 gives 10.5, then 10; the absolute -0.5 ignores
        // its base of 100 and floors to -1; a relative 0 on 7.9 gives 7.
        assertEquals(10, b.at()[0].resolve(9.5));
        assertEquals(-1, b.at()[2].resolve(100));
        assertEquals(7, new BuildArgs.Coord(true, 0).resolve(7.9));

        // An empty option line leaves pose and model unset as null and records no coordinates.
        BuildArgs none = parse("").args();
        assertNull(none.pose());
        assertNull(none.slim());
        assertFalse(none.hasAt());
    }

    @Test
    void eachMistakeHasItsMessage() {
        assertEquals("model-conflict", parse("--slim --classic").error().key());
        // A second pose word and a value flag with no value both fall back to the usage message.
        assertEquals("usage-build", parse("waving walking").error().key());
        assertEquals("usage-build", parse("--palette").error().key());
        assertEquals("missing-coords", parse("--at 1 2").error().key());
        // The offending coordinate text is message argument 1, so "NaN" is echoed back as typed.
        BuildArgs.Error coord = parse("--at 1 NaN 3").error();
        assertEquals("invalid-coord", coord.key());
        assertEquals("NaN", coord.args()[1]);
        assertEquals("invalid-coord", parse("--at 1 2 40000000").error().key());
        BuildArgs.Error flag = parse("--no-overlya").error();
        assertEquals("unknown-flag", flag.key());
        // Message argument 3 carries the typo hint, for flags and facing words alike.
        assertEquals(" (did you mean '--no-overlay'?)", flag.args()[3]);
        BuildArgs.Error facing = parse("--facing nort").error();
        assertEquals("invalid-facing", facing.key());
        assertEquals(" (did you mean 'north'?)", facing.args()[3]);
    }
}
