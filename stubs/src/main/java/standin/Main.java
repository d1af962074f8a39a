/*
 * Stand-in for the Paper server, written for this project: the console start of the stand-in
 * server (mvn -q compile exec:java). It loads the plug-in, ticks 20 times a second and runs the
 * lines typed on standard input on the main thread.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;

/**
 * Starts the stand-in server in the run folder (first argument, default {@code run}). Console
 * lines: a command (leading '/' optional); {@code as <player> <command…>};
 * {@code block <x> <y> <z> <command…>}; after the sender part, {@code tab <command…>} prints the
 * completions; {@code stop} (or the end of input) stops the server.
 */
public final class Main {

    private static final String STOP = "stop";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"));
        server.loadPlugin();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
                // the end of input stops the server like "stop"
            }
            lines.add(STOP);
        }, "StandIn-console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done. Type 'stop' to stop.");

        long next = System.nanoTime();
        while (true) {
            for (String l; (l = lines.poll()) != null; ) {
                if (l.trim().equalsIgnoreCase(STOP)) {
                    server.stop();
                    return;
                }
                // Trailing spaces matter for "tab": they mean an empty last argument.
                run(server, l.replace("\r", "").stripLeading());
            }
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else {
                next = System.nanoTime();
            }
        }
    }

    private static void run(StandInServer server, String line) {
        if (line.isBlank()) return;
        String[] w = line.split(" +");
        CommandSender sender = server.console();
        String rest = line;
        try {
            if (w[0].equals("as") && w.length >= 3) {
                sender = server.player(w[1]);
                rest = line.split(" +", 3)[2];
            } else if (w[0].equals("block") && w.length >= 5) {
                sender = server.commandBlock(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                rest = line.split(" +", 5)[4];
            }
        } catch (NumberFormatException e) {
            System.out.println("Usage: block <x> <y> <z> <command...>");
            return;
        }
        if (rest.startsWith("tab ")) {
            List<String> c = server.complete(sender, rest.substring(4));
            System.out.println(c.isEmpty() ? "(no completions)" : "Completions: " + String.join(", ", c));
        } else {
            server.dispatch(sender, rest);
        }
    }
}
