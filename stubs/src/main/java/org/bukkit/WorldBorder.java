/*
 * Stand-in for the Paper API, written for this project: the square border of a world.
 */
package org.bukkit;

/** A square world border. */
public interface WorldBorder {

    boolean isInside(Location location);

    /** The side length in blocks. */
    double getSize();

    void setSize(double size);
}
