/*
 * Turns a voxel grid into parallel arrays ordered from the bottom layer upward, resolving each
 * voxel's colour to a palette index once, at construction. Index k into dx, dy, dz and block
 * describes the k-th block to place, and id(k) maps its palette index to a block id string through
 * ids.
 */
package dev.leo.skinstatues.statue;

import dev.leo.skinstatues.color.BlockPalette;
import dev.leo.skinstatues.model.VoxelGrid;

import java.util.Arrays;

/** An immutable block order for a {@link VoxelGrid}, with each voxel's colour already mapped to a palette block. */
public final class StatuePlan {

  final int[] dx, dy, dz;
  final int[] block;
  /** Palette block ids, indexed by the values in {@link #block}. */
  final String[] ids;
  final int height;
  final int width, depth;
  final int minX, maxX, minZ, maxZ;

  private StatuePlan(int[] dx, int[] dy, int[] dz, int[] block, String[] ids,
      int height, int minX, int maxX, int minZ, int maxZ) {
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    this.block = block;
    this.ids = ids;
    this.height = height;
    // The bounds are inclusive, so minX 0 and maxX 3 give a width of 4.
    this.width = maxX - minX + 1;
    this.depth = maxZ - minZ + 1;
    this.minX = minX;
    this.maxX = maxX;
    this.minZ = minZ;
    this.maxZ = maxZ;
  }

  /** Orders a grid into a plan: voxels sorted by y, then x, then z. */
  public static StatuePlan of(VoxelGrid g, BlockPalette palette) {
    int n = g.size();
    // Boxed indices are sorted instead of the voxels themselves, and the comparator reads
    // coordinates back through g. For voxels at (y,x,z) (1,0,0), (0,2,1) and (0,2,0), the order is
    // (0,2,0), (0,2,1), (1,0,0).
    Integer[] order = new Integer[n];
    for (int i = 0; i < n; i++) order[i] = i;
    Arrays.sort(order, (a, b) -> g.y(a) != g.y(b) ? Integer.compare(g.y(a), g.y(b))
        : g.x(a) != g.x(b) ? Integer.compare(g.x(a), g.x(b)) : Integer.compare(g.z(a), g.z(b)));

    int[] dx = new int[n], dy = new int[n], dz = new int[n], block = new int[n];
    for (int k = 0; k < n; k++) {
      int i = order[k];
      dx[k] = g.x(i);
      dy[k] = g.y(i);
      dz[k] = g.z(i);
      // Pick the palette block once here so later sends only look it up.
      block[k] = palette.nearest(g.color(i));
    }
    String[] ids = palette.entries().stream().map(BlockPalette.Entry::id).toArray(String[]::new);
    return new StatuePlan(dx, dy, dz, block, ids, g.height(), g.minX(), g.maxX(), g.minZ(), g.maxZ());
  }

  public int size() {
    return dx.length;
  }

  public int height() {
    return height;
  }

  public int width() {
    return width;
  }

  public int depth() {
    return depth;
  }

  public String id(int k) {
    return ids[block[k]];
  }

  public int x(int k) {
    return dx[k];
  }

  public int y(int k) {
    return dy[k];
  }

  public int z(int k) {
    return dz[k];
  }
}
