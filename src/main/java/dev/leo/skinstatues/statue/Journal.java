/*
 * Writes and replays a binary record of block placements, one file per statue. create writes the
 * header and returns a writer whose string dictionary grows with each new block-data string.
 * append must come after create and before close. read rebuilds the dictionary from the same
 * stream, so a placement can be read back only if its strings were defined earlier in the file.
 */
package dev.leo.skinstatues.statue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-statue build journal: for every placed block, a before/placed pair of block-data strings.
 *
 * <p>Format: an int magic, then a stream of records, each introduced by a type byte — {@code 1} defines a block-data string and the small id it answers to, {@code 2} is one
 * placement. Strings are interned per file, so each placement is three int coordinates and two ids. The coordinates are statue-relative ({@code dx, dy, dz}).
 */
public final class Journal implements Closeable {

  /** File magic: {@code "SSJ1"} read as a big-endian int. */
  private static final int MAGIC = 1397967409;

  /**
   * read stops at any other type byte, so a new record type also needs a matching branch there.
   */
  private static final byte DICT = 1;
  private static final byte BLOCK = 2;

  /** One placed block as the journal stores it — a statue relative offset plus its before/placed block data. Shared by {@link #append} and {@link #read}. */
  public record Entry(int dx, int dy, int dz, String before, String placed) {}

  private final DataOutputStream out;
  /**
   * Maps each string written so far to its id; ids run 0, 1, 2 in order of first use. The map
   * lives only in this writer, and create truncates the file, so every new journal starts its
   * dictionary from zero.
   */
  private final Map<String, Integer> dict = new HashMap<>();

  private Journal(DataOutputStream out) {
    this.out = out;
  }

  /** Opens (truncating) a journal at {@code file} and writes the header. */
  public static Journal create(Path file) throws IOException {
    Files.createDirectories(file.getParent());
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)));
    out.writeInt(MAGIC);
    // Flushed here so the header reaches the file even if nothing is ever appended.
    out.flush();
    return new Journal(out);
  }

  /**
   * Appends one placement record per entry, defining any new block-data strings first, then flushes.
   */
  public void append(List<Entry> entries) throws IOException {
    for (Entry e : entries) {
      // Both ids are resolved before the BLOCK byte is written, so any DICT record lands ahead of
      // the placement that uses it. For example, a first entry with two new strings writes DICT 0,
      // DICT 1, then BLOCK with ids 0 and 1.
      int b = ref(e.before());
      int p = ref(e.placed());
      out.writeByte(BLOCK);
      out.writeInt(e.dx());
      out.writeInt(e.dy());
      out.writeInt(e.dz());
      out.writeInt(b);
      out.writeInt(p);
    }
    // One flush per batch; if a write is cut off, read replays only the complete records that
    // reached the file and drops the partial one.
    out.flush();
  }

  /** The small id for a block-data string, defining it in the dictionary on first use. */
  private int ref(String data) throws IOException {
    Integer i = dict.get(data);
    if (i != null) return i;
    // The next id equals the current count because entries are never removed from the map.
    int id = dict.size();
    dict.put(data, id);
    out.writeByte(DICT);
    out.writeInt(id);
    // writeUTF writes a two-byte length followed by modified UTF-8, which readUTF decodes on
    // replay.
    out.writeUTF(data);
    return id;
  }

  /** Flushes and closes. */
  @Override
  public void close() throws IOException {
    out.close();
  }

  /**
   * Replays a journal. Tolerant of a truncated tail — it keeps the records written before the cut and drops the partial one.
   */
  public static List<Entry> read(Path file) throws IOException {
    List<Entry> out = new ArrayList<>();
    if (!Files.exists(file)) return out;
    try (InputStream raw = Files.newInputStream(file); DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
      // A file shorter than four bytes throws EOFException here, and the catch below turns that
      // into an empty list.
      if (in.readInt() != MAGIC) throw new IOException("not a SkinStatues journal: " + file.getFileName());
      Map<Integer, String> dict = new HashMap<>();
      while (true) {
        // read() returns -1 only at a clean end between records, which ends the loop normally.
        int type = in.read();
        if (type < 0) break;
        if (type == DICT) {
          int id = in.readInt();
          dict.put(id, in.readUTF());
        } else if (type == BLOCK) {
          int x = in.readInt(), y = in.readInt(), z = in.readInt();
          int b = in.readInt(), p = in.readInt();
          String before = dict.get(b);
          String placed = dict.get(p);
          if (before == null || placed == null) break; // refers to an undefined string
          out.add(new Entry(x, y, z, before, placed));
        } else {
          break; // unknown type
        }
      }
    } catch (EOFException ignored) {
      // a torn trailing record is fine
    }
    return out;
  }
}
