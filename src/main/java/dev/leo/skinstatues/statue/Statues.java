/*
 * Builds and removes block statues of player skins. A build loads the skin and voxelizes it off
 * the main thread, then returns to the main thread to check limits, record the statue as BUILDING
 * in the index and hand a BuildJob to the TickWorker. BuildJob places blocks a few at a time each
 * tick and journals every block it changes. Removal reads that journal, reverses it and lets a
 * RemoveJob put back each cell that still holds what was placed. All disk work (journal appends
 * and closes, index snapshots, journal deletion) runs on one single-thread executor, so it happens
 * in the order it was queued.
 */
package dev.leo.skinstatues.statue;

import dev.leo.skinstatues.SkinStatues;
import dev.leo.skinstatues.color.BlockPalette;
import dev.leo.skinstatues.config.Settings;
import dev.leo.skinstatues.model.Pose;
import dev.leo.skinstatues.model.VoxelGrid;
import dev.leo.skinstatues.model.Voxelizer;
import dev.leo.skinstatues.skin.Skin;
import dev.leo.skinstatues.skin.SkinException;
import dev.leo.skinstatues.skin.SkinLink;
import dev.leo.skinstatues.skin.SkinRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Building and removing statues: the plan is made asynchronously, the tick places the blocks, and
 * the journal and the index are written on a separate I/O thread.
 */
public final class Statues {

  /** The id that console orders are recorded under. */
  public static final UUID CONSOLE = new UUID(0L, 0L);

  private final SkinStatues plugin;
  private final StatueStore store;
  private final TickWorker worker;
  /** Statues whose journal is being read for a removal, before the RemoveJob is queued. */
  private final Set<Integer> reading = new HashSet<>();
  /** Disk work runs on its own thread, so the tick never waits for a write. */
  private final ExecutorService io =
      Executors.newSingleThreadExecutor(
          r -> {
            // A single daemon thread: it does not keep the JVM alive, and running one task at a
            // time is what keeps journal create, append, close, read and delete in submission
            // order.
            Thread t = new Thread(r, "SkinStatues-IO");
            t.setDaemon(true);
            return t;
          });

  public Statues(SkinStatues plugin, StatueStore store) {
    this.plugin = plugin;
    this.store = store;
    // The suppliers are read on every tick, so a settings reload changes the build rate of jobs
    // that are already queued.
    this.worker =
        new TickWorker(
            plugin,
            () -> plugin.config().settings().blocksPerTick(),
            () -> plugin.config().settings().maxMsPerTick());
  }

  public StatueStore store() {
    return store;
  }

  public TickWorker worker() {
    return worker;
  }

  /** What to build: skin, size, pose, palette and details. */
  public record Request(
      String name, SkinLink link, Boolean slim, int height, Pose pose,
      BlockPalette palette, boolean overlay, boolean cape) {}

  /** Where to build: the world, the block the feet stand on, and the facing. */
  public record Target(
      World world, int x, int y, int z, int facing) {}

  /** Takes an order: builds the model asynchronously and only then asks the tick for a slot. */
  public void build(CommandSender sender, Target target, Request req) {
    // Settings are read once here on the calling thread, and the async task below uses this
    // snapshot.
    Settings st = plugin.config().settings();
    World world = target.world();
    int bx = target.x(), by = target.y(), bz = target.z(), facing = target.facing();
    // The console gets the all-zero CONSOLE id, and tell sends messages for that id back to the
    // console sender.
    UUID who = sender instanceof Player p ? p.getUniqueId() : CONSOLE;
    String whoName = sender instanceof Player p ? p.getName() : "Console";

    // With no link the skin is looked up by name; otherwise the message names the link's host.
    sender.sendMessage(
        req.link() == null
            ? plugin.messages().get("loading-skin", "name", req.name())
            : plugin.messages().get("loading-link", "host", req.link().host()));

    // The heavy work (network, skin decoding, voxelizing) runs apart, and the plan reaches the
    // tick ready: building must not disturb the game.
    SkinRepository repo = plugin.skins();
    // Every outcome of the async task goes back to the main thread through runTask: a
    // SkinException becomes its own message key, and any other RuntimeException is logged and
    // reported as internal-error.
    Bukkit.getScheduler()
        .runTaskAsynchronously(
            plugin,
            () -> {
              StatuePlan plan;
              String source;
              try {
                SkinRepository.Result r =
                    req.link() == null
                        ? repo.load(req.name(), st.mojang(), st.cacheHours())
                        : repo.loadLink(req.link(), st.allowedHosts(), st.cacheHours());
                source = r.source();
                // A null slim keeps the model the loaded skin already has; true or false replaces
                // it.
                Skin skin =
                    req.slim() == null ? r.skin() : r.skin().withSlim(req.slim());
                VoxelGrid g =
                    Voxelizer.run(
                        skin,
                        req.pose(),
                        new Voxelizer.Options(
                            req.height(),
                            facing,
                            req.overlay(),
                            st.overlayDepth(),
                            st.alphaThreshold(),
                            req.cape()));
                plan = StatuePlan.of(g, req.palette());
              } catch (SkinException e) {
                Bukkit.getScheduler()
                    .runTask(plugin, () -> tell(who, e.key(), e.args()));
                return;
              } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not plan the statue of " + req.name(), e);
                Bukkit.getScheduler().runTask(plugin, () -> tell(who, "internal-error"));
                return;
              }
              // The finished plan and the skin source go to enqueue on the main thread, where the
              // world and the index are touched.
              Bukkit.getScheduler()
                  .runTask(
                      plugin,
                      () -> enqueue(who, whoName, world, bx, by, bz, facing, req, plan, source));
            });
  }

  /** The plan is ready: checks the size, records it, reports and queues it. */
  private void enqueue(
      UUID who,
      String whoName,
      World world,
      int bx,
      int by,
      int bz,
      int facing,
      Request req,
      StatuePlan plan,
      String source) {
    Settings st = plugin.config().settings();

    // The statue must fit between the world's lower and upper limits.
    int top = by + plan.height() - 1;
    // Example: by=60, plan.height()=400 and a world max of 320 give top=459, which is out of
    // range. Then room=320-60=260 and fit=floor(req.height*260/400), so a requested height of 400
    // reports 260 as the largest that fits.
    if (by < world.getMinHeight() || top >= world.getMaxHeight()) {
      int room = world.getMaxHeight() - Math.max(by, world.getMinHeight());
      int fit =
          Math.max(0, (int) Math.floor((double) req.height() * room / plan.height()));
      tell(who, "too-tall-world", "height", req.height(), "max", fit);
      return;
    }
    // The block count is the number of planned cells, and cells that turn out to be unchanged are
    // included in it.
    if (plan.size() > st.maxBlocks()) {
      tell(who, "too-many-blocks", "blocks", plan.size(), "max", st.maxBlocks());
      return;
    }
    // All rejections happen before allocateId, so a refused order uses up no id and writes
    // nothing.
    if (worker.full()) {
      tell(who, "queue-full", "max", TickWorker.MAX_QUEUE);
      return;
    }

    // Palette → BlockData once: after that only setBlockData. An unknown block becomes stone.
    BlockData[] datas = new BlockData[plan.ids.length];
    // datas lines up with plan.ids, so plan.block[k] indexes it directly.
    for (int i = 0; i < datas.length; i++) {
      datas[i] = blockData(plan.ids[i]);
    }

    int id = store.allocateId();
    StatueStore.Statue statue =
        new StatueStore.Statue(
            id,
            req.name(),
            req.height(),
            req.pose().name(),
            req.palette().name(),
            world.getName(), bx, by, bz, facing,
            who,
            whoName,
            System.currentTimeMillis(),
            plan.size(),
            StatueStore.State.BUILDING);
    // The record enters the index at once, as BUILDING, not when the build ends.
    store.put(statue);
    saveIndex();

    // Rough time estimate from blocksPerTick at 20 ticks per second. For example, 10000 blocks at
    // 100 per tick gives 100 ticks, or 5 seconds; the time budget and queue wait are left out, and
    // the result is never below 1.
    int seconds = (int) Math.ceil(plan.size() / (double) st.blocksPerTick() / 20.0);
    tell(who, "planned",
        "id", id, "name", req.name(), "blocks", plan.size(),
        "seconds", Math.max(1, seconds),
        "width", plan.width(), "height", plan.height(), "depth", plan.depth(),
        "source", source,
        "waiting", worker.waiting());

    // Only submitted after the index entry is queued for writing, so a statue in the worker always
    // has a record.
    worker.submit(new BuildJob(statue, world, plan, datas));
  }

  // ---------- building ----------

  private final class BuildJob implements TickWorker.Job {

    private final StatueStore.Statue statue;
    private final World world;
    private final StatuePlan plan;
    private final BlockData[] datas;
    /**
     * One-slot holder for the journal. The io task in start fills it, and only later io tasks read
     * it; the single io thread runs the create before any append or close.
     */
    private final Journal[] journal = new Journal[1];

    /**
     * next is the index of the next plan cell; placed counts journaled changes; kept counts cells
     * left alone because of a tile; steps counts step calls, for progress messages.
     */
    private int next;
    private int placed;
    private int kept;
    private int steps;
    private ChunkHold hold;

    BuildJob(StatueStore.Statue statue, World world, StatuePlan plan, BlockData[] datas) {
      this.statue = statue;
      this.world = world;
      this.plan = plan;
      this.datas = datas;
    }

    @Override
    public void start() {
      // Holds every chunk the plan's x/z offsets cover from the base block; step does nothing
      // until the hold reports ready.
      hold = ChunkHold.acquire(plugin, world,
          statue.x() + plan.minX, statue.x() + plan.maxX,
          statue.z() + plan.minZ, statue.z() + plan.maxZ);

      // If the journal cannot be created, journal[0] stays null and later appends and the close
      // skip it.
      io.execute(() -> {
        try {
          journal[0] = Journal.create(store.journal(statue.id()));
        } catch (IOException e) {
          plugin.getLogger().log(Level.SEVERE,
              "Could not create the journal of statue #" + statue.id(), e);
        }
      });
    }

    @Override
    public boolean step(long deadline, int maxBlocks) {
      // Returning false keeps this job current, so the TickWorker tries again next tick.
      if (!hold.ready()) {
        return false;
      }

      List<Journal.Entry> batch = new ArrayList<>();

      int done = 0;
      while (next < plan.size() && done < maxBlocks) {
        // The clock is read only when done is 255, 511 and so on, which saves nanoTime calls; the
        // deadline can therefore be overrun by up to 255 blocks.
        if ((done & 0xFF) == 0xFF && System.nanoTime() >= deadline) {
          break;
        }
        int k = next++;
        Block b = world.getBlockAt(statue.x() + plan.dx[k], statue.y() + plan.dy[k],
            statue.z() + plan.dz[k]);
        BlockData target = datas[plan.block[k]];
        // place returns null both when the block already matches and when a tile occupies the
        // cell; the check below separates the two.
        Journal.Entry e = place(b, target, plan.dx[k], plan.dy[k], plan.dz[k]);
        if (e == null) {
          if (!b.getBlockData().equals(target)) {
            // A container or other tile stands here: it is left alone, but counted.
            kept++;
          }
        } else {
          batch.add(e);
          placed++;
        }
        done++;
      }

      // batch is a new list on each step and is not touched again here, so handing it to the io
      // thread shares nothing.
      if (!batch.isEmpty()) {
        // The journal is appended on the I/O thread.
        io.execute(() -> append(batch));
      }

      // Progress goes to the action bar every 10th step and only when the owner is online. The
      // long arithmetic and max(1,…) keep the percentage from overflowing or dividing by zero; for
      // example, 2500 of 10000 gives 25.
      if (++steps % 10 == 0) {
        Player p = Bukkit.getPlayer(statue.owner());
        if (p != null) {
          int pct = (int) (100L * next / Math.max(1, plan.size()));
          p.sendActionBar(plugin.messages().get("progress",
              "id", statue.id(), "percent", pct,
              "done", next, "blocks", plan.size()));
        }
      }

      if (next < plan.size()) {
        return false;
      }

      finish(StatueStore.State.DONE);
      tell(
          statue.owner(),
          "done",
          "id",
          statue.id(),
          "name",
          statue.skin(),
          "placed",
          placed);
      if (kept > 0) {
        tell(statue.owner(), "kept-containers", "count", kept);
      }
      return true;
    }

    /**
     * Runs on the io thread; a failed write is logged and the build carries on.
     */
    private void append(List<Journal.Entry> batch) {
      try {
        if (journal[0] != null) {
          journal[0].append(batch);
        }
      } catch (IOException e) {
        plugin.getLogger().log(Level.SEVERE,
            "Could not write the journal of statue #" + statue.id(), e);
      }
    }

    /**
     * Shared by completion and cancellation: release the chunks, queue the journal close behind
     * any pending appends, then store the final state with the placed count and save the index.
     */
    private void finish(StatueStore.State state) {
      if (hold != null) {
        hold.release();
      }
      // The journal is closed at the end of the I/O queue: a write still in flight
      // lands, and the file is closed only after it.
      io.execute(
          () -> {
            try {
              if (journal[0] != null) {
                journal[0].close();
              }
            } catch (IOException e) {
              // A failed close does not keep the statue from finishing.
            }
          });
      store.put(statue.withState(state, placed));
      saveIndex();
    }

    /**
     * Called by the TickWorker on cancel, shutdown or a step error. The journal of the partial
     * build stays, so remove can still undo it.
     */
    @Override
    public void cancel() {
      finish(StatueStore.State.CANCELLED);
      tell(statue.owner(), "cancelled", "id", statue.id(), "placed", placed);
    }

    @Override
    public int statueId() {
      return statue.id();
    }

    @Override
    public UUID requester() {
      return statue.owner();
    }
  }

  /**
   * Places a block unless the same block or a tile (chest, furnace and the like) is there.
   *
   * @return the journal entry, or {@code null} if the block was not touched
   */
  static Journal.Entry place(Block b, BlockData target, int dx, int dy, int dz) {
    BlockData cur = b.getBlockData();
    if (cur.equals(target)) {
      return null; // the right block is already there
    }
    // Air is never a tile, so the getState lookup is skipped for it.
    if (!cur.getMaterial().isAir() && b.getState(false) instanceof TileState) {
      return null; // tiles (chests, furnaces) are left alone
    }
    // Physics updates are turned off, so neighbouring blocks do not react to half-built shapes.
    b.setBlockData(target, false);
    return new Journal.Entry(dx, dy, dz, cur.getAsString(), target.getAsString());
  }

  // ---------- removal ----------

  /**
   * Restores the world: the journal from its end, each block only if it holds what was placed.
   * Anything else was changed since; it is left alone and only counted.
   */
  public void remove(CommandSender sender, StatueStore.Statue statue) {
    UUID who = sender instanceof Player p ? p.getUniqueId() : CONSOLE;

    // A removal already running, queued or still reading its journal answers busy. A build for the
    // same statue is cancelled first; its finish queues the journal close before the read below,
    // so the read sees a closed, complete file.
    TickWorker.Job running = worker.find(statue.id());
    if (running instanceof RemoveJob || reading.contains(statue.id())) {
      tell(who, "busy", "id", statue.id());
      return;
    }
    if (running != null) {
      worker.cancel(statue.id());
    }

    // With the world not loaded, nothing is queued and the index entry stays.
    World world = Bukkit.getWorld(statue.world());
    if (world == null) {
      tell(who, "world-missing", "id", statue.id(), "world", statue.world());
      return;
    }
    tell(who, "removing", "id", statue.id());

    // The read is queued on the io thread behind any pending appends and closes for this statue.
    reading.add(statue.id());
    io.execute(
        () -> {
          List<Journal.Entry> entries;
          try {
            entries = Journal.read(store.journal(statue.id()));
          } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE,
                "Could not read the journal of statue #" + statue.id(), e);
            Bukkit.getScheduler().runTask(plugin, () -> {
              reading.remove(statue.id());
              tell(who, "internal-error");
            });
            return;
          }
          // Newest first, so each cell is undone in the opposite order from the one it was built
          // in.
          Collections.reverse(entries);
          Bukkit.getScheduler()
              .runTask(plugin, () -> {
                reading.remove(statue.id());
                worker.submit(new RemoveJob(statue, world, entries, who));
              });
        });
  }

  private final class RemoveJob implements TickWorker.Job {

    private final StatueStore.Statue statue;
    private final World world;
    private final List<Journal.Entry> entries;
    private final UUID who;

    private int next;
    private int restored;
    private int changed;
    private ChunkHold hold;

    /**
     * Block state strings repeat heavily, so each distinct string is parsed only once for this
     * job.
     */
    private final Map<String, BlockData> parsed = new HashMap<>();

    RemoveJob(StatueStore.Statue statue, World world, List<Journal.Entry> entries, UUID who) {
      this.statue = statue;
      this.world = world;
      this.entries = entries;
      this.who = who;
    }

    @Override
    public void start() {
      // The bounds start at zero, so the base column's chunk is always held, even for an empty
      // journal.
      int minX = 0, maxX = 0, minZ = 0, maxZ = 0;
      for (Journal.Entry e : entries) {
        minX = Math.min(minX, e.dx());
        maxX = Math.max(maxX, e.dx());
        minZ = Math.min(minZ, e.dz());
        maxZ = Math.max(maxZ, e.dz());
      }
      hold = ChunkHold.acquire(plugin, world,
          statue.x() + minX, statue.x() + maxX, statue.z() + minZ, statue.z() + maxZ);
    }

    @Override
    public boolean step(long deadline, int maxBlocks) {
      if (!hold.ready()) {
        return false;
      }
      int done = 0;
      while (next < entries.size() && done < maxBlocks) {
        if ((done & 0xFF) == 0xFF && System.nanoTime() >= deadline) {
          break;
        }
        Journal.Entry e = entries.get(next++);
        Block b = world.getBlockAt(statue.x() + e.dx(), statue.y() + e.dy(), statue.z() + e.dz());
        if (restore(b, data(e.placed()), data(e.before()))) {
          restored++;
        } else {
          changed++;
        }
        done++;
      }
      if (next < entries.size()) {
        return false;
      }

      // Only a complete pass drops the index entry, saves the index and deletes the journal on the
      // io thread.
      hold.release();
      store.remove(statue.id());
      saveIndex();
      io.execute(
          () -> {
            try {
              Files.deleteIfExists(store.journal(statue.id()));
            } catch (IOException e) {
              // The delete failed: the journal file stays.
            }
          });
      tell(who, "removed", "id", statue.id(), "restored", restored, "changed", changed);
      return true;
    }

    private BlockData data(String s) {
      return parsed.computeIfAbsent(s, Bukkit::createBlockData);
    }

    /**
     * Leaves the journal and index entry untouched, so a later remove can start over from the
     * beginning.
     */
    @Override
    public void cancel() {
      // The journal and the index entry stay.
      if (hold != null) {
        hold.release();
      }
    }

    @Override
    public int statueId() {
      return statue.id();
    }

    @Override
    public UUID requester() {
      return who;
    }
  }

  /**
   * The block data of a palette block name, for the build and the self-test alike. matchMaterial
   * returns null for an unknown name, which falls back to stone.
   */
  static BlockData blockData(String id) {
    Material m = Material.matchMaterial(id);
    return (m != null ? m : Material.STONE).createBlockData();
  }

  /**
   * Restores one cell if it is still ours.
   *
   * @return {@code true} if the block was restored; {@code false} if it was changed since
   */
  static boolean restore(Block b, BlockData placed, BlockData before) {
    if (!b.getBlockData().equals(placed)) {
      return false;
    }
    b.setBlockData(before, false);
    return true;
  }

  // ---------- self-test ----------

  /**
   * Builds the example skin near spawn, puts everything back and reports whether it matched.
   *
   * <p>A failure to read the skin is reported too.
   */
  public void selftest(CommandSender sender, BlockPalette palette) {
    // Uses the first loaded world, 24 blocks along each of x and z from spawn, with by one below
    // the highest block's Y there.
    World world = Bukkit.getWorlds().get(0);
    Location spawn = world.getSpawnLocation();
    int bx = spawn.getBlockX() + 24;
    int bz = spawn.getBlockZ() + 24;
    int by = world.getHighestBlockYAt(bx, bz) - 1;

    SkinRepository repo = plugin.skins();
    Settings st = plugin.config().settings();
    Bukkit.getScheduler()
        .runTaskAsynchronously(
            plugin,
            () -> {
              StatuePlan plan;
              try {
                // Loads the skin named Example, passing false for the mojang setting and 0 cache
                // hours.
                SkinRepository.Result r = repo.load("Example", false, 0);
                VoxelGrid g =
                    Voxelizer.run(
                        r.skin(),
                        Pose.STANDING,
                        new Voxelizer.Options(
                            16.0, 0, true, st.overlayDepth(), st.alphaThreshold(), true));
                plan = StatuePlan.of(g, palette);
              } catch (SkinException e) {
                Bukkit.getScheduler()
                    .runTask(
                        plugin,
                        () -> {
                          sender.sendMessage(plugin.messages().get(e.key(), e.args()));
                          sender.sendMessage(
                              plugin.messages()
                                  .get("selftest-fail", "reason", "the example skin could not be read"));
                        });
                return;
              }
              // Placing, restoring and checking all happen in one main-thread task, with no
              // TickWorker and no journal file.
              Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(runSelftest(world, bx, by, bz, plan)));
            });
  }

  /** Place, check, restore, check again. Main thread only. */
  private Component runSelftest(
      World world, int bx, int by, int bz, StatuePlan plan) {

    // Captures the original state of every plan cell so the result can be compared exactly
    // afterwards.
    Map<Integer, BlockData> before = new HashMap<>();
    for (int k = 0; k < plan.size(); k++) {
      before.put(k, world.getBlockAt(bx + plan.dx[k], by + plan.dy[k], bz + plan.dz[k]).getBlockData());
    }

    // Placed the same way a build places.
    List<Journal.Entry> entries = new ArrayList<>();
    Map<String, BlockData> cache = new HashMap<>();
    int wrong = 0;
    for (int k = 0; k < plan.size(); k++) {
      Block b = world.getBlockAt(bx + plan.dx[k], by + plan.dy[k], bz + plan.dz[k]);
      BlockData target = cache.computeIfAbsent(plan.id(k), Statues::blockData);
      Journal.Entry e = place(b, target, plan.dx[k], plan.dy[k], plan.dz[k]);
      if (e != null) {
        entries.add(e);
      }
      // A cell counts as wrong when it does not match the target, unless a tile in that cell
      // explains why it was skipped.
      if (!b.getBlockData().equals(target) && !(b.getState(false) instanceof TileState)) {
        wrong++;
      }
    }

    Collections.reverse(entries);
    for (Journal.Entry e : entries) {
      Block b = world.getBlockAt(bx + e.dx(), by + e.dy(), bz + e.dz());
      // The result of restore is ignored here; the comparison below catches every cell that did
      // not come back.
      restore(b, Bukkit.createBlockData(e.placed()), Bukkit.createBlockData(e.before()));
    }

    // Whether exactly what was there came back, not just "something stands there".
    int differs = 0;
    for (int k = 0; k < plan.size(); k++) {
      BlockData now = world.getBlockAt(bx + plan.dx[k], by + plan.dy[k], bz + plan.dz[k]).getBlockData();
      if (!now.equals(before.get(k))) {
        differs++;
      }
    }

    if (wrong == 0 && differs == 0) {
      return plugin.messages()
          .get(
              "selftest-ok",
              "blocks",
              plan.size(),
              "replaced",
              entries.size(),
              "x",
              bx,
              "y",
              by,
              "z",
              bz);
    }
    return plugin.messages()
        .get(
            "selftest-fail",
            "reason",
            wrong + " block(s) not placed as planned, " + differs + " block(s) of terrain not restored");
  }

  // ---------- I/O ----------

  /** The index snapshot is taken now and written on the I/O thread. */
  public void saveIndex() {
    // Taking the snapshot on the calling thread means later index changes cannot leak into this
    // write, and queued writes land in call order.
    String snap = store.snapshot();
    io.execute(
        () -> {
          try {
            store.write(snap);
          } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save data/statues.yml", e);
          }
        });
  }

  void tell(UUID who, String key, Object... args) {
    // Offline players receive nothing.
    CommandSender o = who.equals(CONSOLE) ? Bukkit.getConsoleSender() : Bukkit.getPlayer(who);
    if (o != null) {
      o.sendMessage(plugin.messages().get(key, args));
    }
  }

  /** Shutdown: cancels the jobs, saves the index and waits for the disk writes. */
  public void shutdown() {
    // worker.shutdown cancels every job, and each cancel queues its own journal close and index
    // save; the finally block still queues a last snapshot if that throws, and then waits up to 10
    // s for the io queue to drain.
    try {
      worker.shutdown();
    } finally {
      String snap = store.snapshot();
      io.execute(
          () -> {
            try {
              store.write(snap);
            } catch (IOException e) {
              plugin.getLogger().log(Level.SEVERE, "Could not save data/statues.yml", e);
            }
          });
      io.shutdown();
      try {
        if (!io.awaitTermination(10, TimeUnit.SECONDS)) {
          plugin.getLogger().warning("I/O did not finish in 10 s");
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
