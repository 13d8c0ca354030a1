/*
 * Records which dimensions of one world have been devoured in a properties journal kept in the
 * world folder, and erases their save folders when asked. The constructor checks that the world is
 * a real, unlinked directory holding level.dat, then loads and validates the journal. Consume
 * writes the new state to a pending file, flushes it, atomically renames it over the journal, and
 * only then updates memory. Cleanup relies on that in-memory state, so it reflects only what has
 * been durably recorded. Folder maps ids to save directories, and check rejects paths that leave
 * the world or pass through links.
 */
package com.dorrolia.scorchedarchitect.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Durable record of the dimensions The World Eater has devoured. */
public final class DevouredWorldStore {
    public static final String FILE = "scorchedarchitect-devoured.properties";
    private final Path root;
    private final Set<String> dimensions = new TreeSet<>();
    private boolean complete;

    public DevouredWorldStore(Path world) throws IOException {
        Path raw = world.toAbsolutePath().normalize();
        // Resolving links and comparing with the plain normalized path rejects the world if any
        // part of it is a link.
        root = raw.toRealPath();
        if (!root.equals(raw)) throw new IOException("World Eater refuses a linked world directory");
        // A null parent means the path is a filesystem root, which is refused even if it holds
        // level.dat.
        if (root.getParent() == null || !Files.isRegularFile(root.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("World Eater requires an existing Minecraft world directory");
        Path journal = root.resolve(FILE);
        if (!Files.exists(journal)) return;
        check(journal);
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(journal)) { p.load(in); }
        if (!"1".equals(p.getProperty("format"))) throw new IOException("Unknown World Eater journal format");
        for (String key : p.stringPropertyNames()) if (key.startsWith("dimension.")) {
            // Folder throws on a malformed id, so a journal holding a bad key fails the whole load
            // instead of being partly accepted.
            String id = key.substring("dimension.".length()); folder(id); dimensions.add(id);
        }
        // A journal without a complete key counts as not complete.
        complete = Boolean.parseBoolean(p.getProperty("complete", "false"));
    }

    public boolean contains(String id) { return dimensions.contains(id); }
    /** Whether every registered dimension has been devoured. */
    public boolean complete() { return complete; }
    /**
     * Returns a copy, so callers cannot alter the internal set.
     */
    public Set<String> dimensions() { return Set.copyOf(dimensions); }

    /** Records a dimension as devoured, replacing the journal atomically. */
    public synchronized void consume(String id, Set<String> registered) throws IOException {
        folder(id);
        // Consuming a dimension that is not in the registered set fails before anything is
        // written.
        if (registered.isEmpty() || !registered.contains(id)) throw new IOException("Dimension is not registered in this world");
        // Works on a copy so that a failed write leaves the in-memory state unchanged.
        TreeSet<String> next = new TreeSet<>(dimensions); next.add(id);
        // For example, with {overworld, the_nether} registered and the_nether already stored,
        // consuming the overworld sets complete to true.
        boolean finish = next.containsAll(registered);
        Properties p = new Properties();
        p.setProperty("format", "1");
        p.setProperty("complete", Boolean.toString(finish));
        for (String d : next) p.setProperty("dimension." + d, "devoured");
        Path pending = root.resolve(FILE + ".pending"), journal = root.resolve(FILE);
        check(pending); check(journal);
        try (OutputStream out = Files.newOutputStream(pending, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            p.store(out, "World Eater: permanently devoured dimensions. Do not remove this journal.");
        }
        // Forces the content and metadata to disk before the rename, so the journal is not
        // replaced by a pending file whose data has not been flushed.
        try (var sync = FileChannel.open(pending, StandardOpenOption.WRITE)) { sync.force(true); }
        Files.move(pending, journal, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // Memory changes only after the move succeeds.
        dimensions.clear(); dimensions.addAll(next); complete = finish;
    }

    private Path folder(String id) throws IOException {
        // Ids must take the form namespace:path in lowercase; refusing ".." keeps a path from
        // climbing out of the dimensions folder. For example, "example:sky" maps to
        // root/dimensions/example/sky.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.contains("..")) throw new IOException("Invalid dimension identifier");
        Path p = switch (id) {
            case "minecraft:overworld" -> root;
            case "minecraft:the_nether" -> root.resolve("DIM-1");
            case "minecraft:the_end" -> root.resolve("DIM1");
            default -> root.resolve("dimensions").resolve(id.replace(':', '/'));
        };
        check(p); return p;
    }

    private void check(Path target) throws IOException {
        Path p = target.toAbsolutePath().normalize();
        if (!p.startsWith(root)) throw new IOException("World Eater target escapes its world");
        // Walks from the target up to the root and rejects every existing component that is a link
        // or whose real path differs, so no intermediate directory can redirect the target.
        for (Path at = p; at != null && at.startsWith(root); at = at.getParent())
            if (Files.exists(at, LinkOption.NOFOLLOW_LINKS) && (Files.isSymbolicLink(at) || !at.toRealPath().equals(at)))
                throw new IOException("World Eater refuses linked paths: " + at);
    }

    /** Erases the save folders of devoured dimensions, or the whole world once complete. */
    public synchronized void cleanupClosedWorld() throws IOException {
        if (dimensions.isEmpty()) return;
        // Once every dimension is devoured, the whole world folder goes, including level.dat.
        if (complete) { erase(root, true); return; }
        for (String id : dimensions) {
            Path dir = folder(id);
            // The overworld's folder is the world root itself, so only its region, entities and
            // poi data are erased, leaving the journal, level.dat and the other dimension folders
            // in place.
            if (id.equals("minecraft:overworld")) for (String child : List.of("region", "entities", "poi")) erase(dir.resolve(child), false);
            else erase(dir, false);
        }
    }

    private void erase(Path target, boolean wholeWorld) throws IOException {
        check(target); if (!Files.exists(target)) return;
        // Reverse order places children before their parents, so each directory is already empty
        // by the time it is deleted.
        List<Path> paths; try (Stream<Path> walk = Files.walk(target)) { paths = walk.sorted(Comparator.reverseOrder()).toList(); }
        // Every path is checked before anything is deleted, so one linked entry aborts the erase
        // before any deletion.
        for (Path p : paths) check(p);
        Path journal = root.resolve(FILE);
        for (Path p : paths) {
            if (wholeWorld && (p.equals(root) || p.equals(journal))) continue;
            Files.deleteIfExists(p);
        }
        // The journal is removed only after everything else, then the root; Files.delete throws if
        // the root is not empty.
        if (wholeWorld) { Files.deleteIfExists(journal); Files.delete(root); }
    }
}
