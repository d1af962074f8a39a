/*
 * Stand-in for the Paper server, written for this project: the log handler of the stand-in. It
 * prints "[HH:mm:ss LEVEL] [Tag] message" lines (and any stack trace) on standard output.
 */
package standin;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Prints log records on standard output in the server's console format. */
public final class ConsoleLog extends Handler {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final SimpleFormatter FORMAT = new SimpleFormatter();

    private final String tag;

    private ConsoleLog(String tag) {
        this.tag = tag;
    }

    /** A logger of its own (not shared through the global registry), tagged "[tag]" unless null. */
    public static Logger logger(String tag) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new ConsoleLog(tag));
        return l;
    }

    @Override
    public void publish(LogRecord r) {
        String time = LocalTime.ofInstant(r.getInstant(), ZoneId.systemDefault()).format(TIME);
        String line = "[" + time + " " + r.getLevel().getName() + "] "
                + (tag == null ? "" : "[" + tag + "] ") + FORMAT.formatMessage(r);
        synchronized (System.out) {
            System.out.println(line);
            if (r.getThrown() != null) r.getThrown().printStackTrace(System.out);
        }
    }

    @Override
    public void flush() {
        System.out.flush();
    }

    @Override
    public void close() {
    }
}
