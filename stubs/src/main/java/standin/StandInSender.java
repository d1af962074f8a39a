/*
 * Stand-in for the Paper server, written for this project: the console and command-block senders.
 * Each prints the plain text of the messages it receives on standard output and keeps the lines
 * for tests.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.block.Block;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;

/** A command sender that records its messages; the console, and the base of the other senders. */
public class StandInSender implements CommandSender {

    private final String name;
    private final String prefix;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    /** A sender of that name whose printed lines start with prefix. */
    protected StandInSender(String name, String prefix) {
        this.name = name;
        this.prefix = prefix;
    }

    /** The server console: every permission, lines printed as they are. */
    static StandInSender console() {
        return new StandInSender("CONSOLE", "");
    }

    /** The plain text of a component. */
    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    @Override
    public void sendMessage(Component message) {
        String text = plain(message);
        messages.add(text);
        System.out.println(prefix + text);
    }

    /** The plain lines received so far, oldest first. */
    public List<String> messages() {
        synchronized (messages) {
            return List.copyOf(messages);
        }
    }

    /** Forgets the lines received so far. */
    public void clearMessages() {
        messages.clear();
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }

    /** A command block at a block of the world; like the console it holds every permission. */
    public static final class CommandBlock extends StandInSender implements BlockCommandSender {

        private final Block block;

        CommandBlock(Block block) {
            super("@", "[@ " + block.getX() + " " + block.getY() + " " + block.getZ() + "] ");
            this.block = block;
        }

        @Override
        public Block getBlock() {
            return block;
        }
    }
}
