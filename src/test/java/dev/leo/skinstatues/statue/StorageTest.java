/*
 * What removal and restarts rest on: the journal replays what was written, even after a torn
 * write, and the statue index survives a save and load, with interrupted builds marked cancelled
 * and ids never handed out twice.
 */
package dev.leo.skinstatues.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks Journal and StatueStore against files in a temporary folder. A journal is read back after
 * appends, after losing its last bytes, when absent and when garbled. A statue index is written,
 * reloaded by a fresh store and then broken.
 */
class StorageTest {

    @TempDir
    Path dir;

    @Test
    void journalReplaysCompleteRecordsAndDropsATornTail() throws Exception {
        Path file = dir.resolve("statues/1.journal");
        List<Journal.Entry> first = List.of(
                new Journal.Entry(0, 0, 0, "minecraft:air", "minecraft:white_wool"),
                new Journal.Entry(1, -2, 3, "minecraft:stone", "minecraft:white_wool"));
        List<Journal.Entry> second = List.of(new Journal.Entry(5, 6, 7, "minecraft:air", "minecraft:red_wool"));
        try (Journal j = Journal.create(file)) {
            j.append(first);
            j.append(second);
        }
        assertEquals(List.of(first.get(0), first.get(1), second.get(0)), Journal.read(file));

        byte[] all = Files.readAllBytes(file);
        // Cutting three bytes tears the record of the second append, so read drops it and returns
        // the two entries of the first.
        Files.write(file, Arrays.copyOf(all, all.length - 3));
        assertEquals(first, Journal.read(file));
        // A journal that does not exist reads as empty rather than failing.
        assertEquals(List.of(), Journal.read(dir.resolve("missing.journal")));
        Files.writeString(file, "not a journal");
        assertThrows(IOException.class, () -> Journal.read(file));
    }

    @Test
    void indexSurvivesARestartWithInterruptedBuildsCancelled() throws Exception {
        StatueStore store = new StatueStore(dir);
        UUID owner = UUID.randomUUID();
        int a = store.allocateId();
        int b = store.allocateId();
        store.put(new StatueStore.Statue(a, "Example", 32, "waving", "all", "world", 1, 64, -3, 90,
                owner, "Steve", 1000L, 5000, StatueStore.State.DONE));
        store.put(new StatueStore.Statue(b, "Example", 16, "standing", "wool", "world", 0, 70, 0, 0,
                owner, "Steve", 2000L, 100, StatueStore.State.BUILDING));
        // The index reaches disk only through write(snapshot()); the second store reads it from
        // the same folder.
        store.write(store.snapshot());

        StatueStore again = new StatueStore(dir);
        // load() returns 1 for this index of one done and one building statue, and the building
        // one comes back cancelled.
        assertEquals(1, again.load());
        assertEquals(store.get(a), again.get(a));
        assertEquals(StatueStore.State.CANCELLED, again.get(b).state());
        assertEquals(b, again.lastBy(owner).id());
        // The next id follows the highest saved one, so a restarted store never hands out a or b
        // again.
        assertEquals(b + 1, again.allocateId());

        Files.writeString(dir.resolve("statues.yml"), "statues: [unclosed");
        assertThrows(Exception.class, new StatueStore(dir)::load);
    }
}
