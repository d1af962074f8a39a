/*
 * Stand-in for the Paper server, written for this project: an online player in offline mode. It
 * has a position and view direction, the op flag or granted permissions, and prints what it
 * receives as "[Name] text" (action bar: "[Name action bar] text").
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/** A player of the stand-in server. */
public final class StandInPlayer extends StandInSender implements Player {

    /** The eye height above the feet. */
    private static final double EYE = 1.62;

    private final UUID id;
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private final List<String> actionBars = Collections.synchronizedList(new ArrayList<>());
    private volatile Location location;
    private volatile boolean op;

    StandInPlayer(String name, Location location) {
        super(name, "[" + name + "] ");
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        setLocation(location);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return copy(location);
    }

    /** Moves the player (a copy of the location is kept). */
    public void setLocation(Location l) {
        location = copy(l);
    }

    private static Location copy(Location l) {
        return new Location(l.getWorld(), l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    @Override
    public void sendActionBar(Component message) {
        String text = plain(message);
        actionBars.add(text);
        System.out.println("[" + getName() + " action bar] " + text);
    }

    /** The plain action bar lines received so far, oldest first. */
    public List<String> actionBars() {
        synchronized (actionBars) {
            return List.copyOf(actionBars);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || granted.contains(permission);
    }

    /** Grants one permission (an op has every permission anyway). */
    public void grant(String permission) {
        granted.add(permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    /** Walks the view ray from the eye block by block (the grid traversal) up to the distance. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        Location l = location;
        double yaw = Math.toRadians(l.getYaw());
        double pitch = Math.toRadians(l.getPitch());
        double[] d = {-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] p = {l.getX(), l.getY() + EYE, l.getZ()};
        int[] b = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int i = 0; i < 3; i++) {
            b[i] = (int) Math.floor(p[i]);
            step[i] = d[i] > 1e-12 ? 1 : d[i] < -1e-12 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / d[i]);
            double toEdge = step[i] > 0 ? b[i] + 1 - p[i] : p[i] - b[i];
            next[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : toEdge * delta[i];
        }
        double t = 0;
        while (t <= maxDistance) {
            Block block = l.getWorld().getBlockAt(b[0], b[1], b[2]);
            if (!block.getType().isAir()) return block;
            int i = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[i];
            b[i] += step[i];
            next[i] += delta[i];
        }
        return null;
    }
}
