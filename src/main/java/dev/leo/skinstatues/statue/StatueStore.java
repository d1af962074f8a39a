/*
 * Holds the statue index in memory, keyed by id in ascending order, and saves it as a single YAML
 * file. load replaces the map from disk and raises nextId past every stored id. Changes go through
 * put and remove and reach disk only when snapshot builds the text and write stores it; write does
 * file I/O only.
 */
package dev.leo.skinstatues.statue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persistent list of statues, stored as YAML. The index is serialized with {@link #snapshot} and
 * written with {@link #write}; per-statue placement history lives in {@link Journal} files.
 */
public final class StatueStore {

  public enum State { BUILDING, DONE, CANCELLED }

  /** Immutable; state changes produce a fresh copy via {@link #withState}. */
  public record Statue(int id, String skin, int height, String pose, String palette,
      String world, int x, int y, int z, int facing, UUID owner, String ownerName, long created, int blocks, State state) {

    /**
     * The placed count becomes the new blocks value, replacing the old one.
     */
    public Statue withState(State s, int placed) { return new Statue(id, skin, height, pose, palette,
        world, x, y, z, facing, owner, ownerName, created, placed, s); }
  }

  private final Path file;
  private final Path journals;
  private final Map<Integer, Statue> statues = new TreeMap<>();
  /**
   * Ids start at 1 and only grow: allocateId hands out the next one, and load lifts nextId above
   * every stored id.
   */
  private int nextId = 1;

  public StatueStore(Path dataDir) {
    this.file = dataDir.resolve("statues.yml");
    this.journals = dataDir.resolve("statues");
  }

  /** Where a statue's build journal lives. */
  public Path journal(int id) {
    return journals.resolve(id + ".journal");
  }

  /** Loads the index; returns how many BUILDING statues were interrupted and are now marked CANCELLED. */
  public int load() throws IOException, InvalidConfigurationException {
    statues.clear();
    // A missing index gives an empty map, and nextId keeps the value it already had.
    if (!Files.exists(file)) return 0;
    YamlConfiguration y = new YamlConfiguration();
    y.loadFromString(Files.readString(file, StandardCharsets.UTF_8));
    // Math.max raises a stored value below 1 to 1; the loop below may raise it further.
    nextId = Math.max(1, y.getInt("next_id", 1));
    ConfigurationSection sec = y.getConfigurationSection("statues");
    int interrupted = 0;
    if (sec != null) {
      for (String k : sec.getKeys(false)) {
        ConfigurationSection s = sec.getConfigurationSection(k);
        if (s == null) continue;
        // A missing state defaults to DONE. An unrecognised name makes valueOf throw
        // IllegalArgumentException, which ends the load partway through.
        State st = State.valueOf(s.getString("state", "DONE"));
        // A statue still marked BUILDING at load time was interrupted, so it is counted and marked
        // CANCELLED.
        if (st == State.BUILDING) {
          st = State.CANCELLED;
          interrupted++;
        }
        // Section keys must parse as integers, or NumberFormatException is thrown. A missing owner
        // falls back to Statues.CONSOLE, the id of the console's statues.
        Statue t = new Statue(Integer.parseInt(k), s.getString("skin"), s.getInt("height"),
            s.getString("pose"), s.getString("palette"), s.getString("world"), s.getInt("x"),
            s.getInt("y"), s.getInt("z"), s.getInt("facing"),
            UUID.fromString(s.getString("owner", Statues.CONSOLE.toString())), s.getString("owner_name"),
            s.getLong("created"), s.getInt("blocks"), st);
        statues.put(t.id(), t);
        // For example, next_id 3 with stored ids 1 and 7 leaves nextId at 8.
        nextId = Math.max(nextId, t.id() + 1);
      }
    }
    return interrupted;
  }

  /** The entire index as YAML text, ready for {@link #write}. */
  public String snapshot() {
    YamlConfiguration y = new YamlConfiguration();
    y.set("next_id", nextId);
    for (Statue t : statues.values()) {
      // Each statue becomes a section under statues.<id>, the same layout that load reads back.
      String p = "statues." + t.id() + ".";
      y.set(p + "skin", t.skin());
      y.set(p + "height", t.height());
      y.set(p + "pose", t.pose());
      y.set(p + "palette", t.palette());
      y.set(p + "world", t.world());
      y.set(p + "x", t.x());
      y.set(p + "y", t.y());
      y.set(p + "z", t.z());
      y.set(p + "facing", t.facing());
      y.set(p + "owner", t.owner().toString());
      y.set(p + "owner_name", t.ownerName());
      y.set(p + "created", t.created());
      y.set(p + "blocks", t.blocks());
      y.set(p + "state", t.state().name());
    }
    return y.saveToString();
  }

  /** Writes a {@link #snapshot} via a temp file that is then moved over the index. Pure file I/O. */
  public void write(String snapshot) throws IOException {
    Files.createDirectories(file.getParent());
    // The temp file sits beside the index, so the move stays within one directory. An interrupted
    // write leaves the previous statues.yml in place.
    Path tmp = file.resolveSibling("statues.yml.tmp");
    Files.writeString(tmp, snapshot, StandardCharsets.UTF_8);
    try {
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING); // file system without atomic moves
    }
  }

  /**
   * Returns the current value and then advances, so two calls give 5 and then 6. The new id is
   * saved only once a snapshot is written.
   */
  public int allocateId() {
    return nextId++;
  }

  public void put(Statue s) {
    statues.put(s.id(), s);
  }

  public Statue get(int id) {
    return statues.get(id);
  }

  public void remove(int id) {
    statues.remove(id);
  }

  public List<Statue> all() {
    return new ArrayList<>(statues.values());
  }

  /** The most recently created statue of the given owner, or null; ties on {@code created} resolve to the higher id. */
  public Statue lastBy(UUID owner) {
    // For example, statues 3 and 5 with the same created value resolve to 5; an owner with no
    // statues gets null.
    return statues.values().stream()
        .filter(s -> s.owner().equals(owner))
        .max(Comparator.comparingLong(Statue::created).thenComparingInt(Statue::id))
        .orElse(null);
  }
}
