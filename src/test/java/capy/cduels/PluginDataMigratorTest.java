/* Rules: moving the legacy CDuels folder into cduels without overwriting, and its error paths. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import capy.cduels.data.PluginDataMigrator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginDataMigratorTest {
    /**
     * JUnit gives each test a fresh empty folder that stands for the plugins directory.
     */
    @TempDir
    Path plugins;

    /**
     * Creates the parent folders first and returns the path it wrote.
     */
    private Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void movesFreeFilesAndKeepsConflictsInPlace() throws IOException {
        Path legacy = plugins.resolve("CDuels");
        Path current = plugins.resolve("cduels");
        write(legacy.resolve("kits.yml"), "old kits");
        write(legacy.resolve("config.yml"), "old config");
        write(legacy.resolve("data/a.yml"), "a");
        write(legacy.resolve("data/b.yml"), "old b");
        write(legacy.resolve("snapshots/s.yml"), "s");
        write(legacy.resolve("blocked/x.yml"), "x");
        // config.yml and data/b.yml exist on both sides to force conflicts, and blocked is a plain
        // file where the legacy side has a folder.
        write(current.resolve("config.yml"), "new config");
        write(current.resolve("data/b.yml"), "new b");
        write(current.resolve("blocked"), "a file");
        List<String> warnings = new ArrayList<>();

        // Each warning is handed to the consumer and collected for the check below.
        PluginDataMigrator.migrate(legacy, current, warnings::add);

        assertEquals("old kits", Files.readString(current.resolve("kits.yml")));
        assertEquals("a", Files.readString(current.resolve("data/a.yml")));
        // On a conflict the destination keeps its own text and the legacy copy stays where it was.
        assertEquals("new config", Files.readString(current.resolve("config.yml")));
        assertEquals("new b", Files.readString(current.resolve("data/b.yml")));
        assertEquals("old b", Files.readString(legacy.resolve("data/b.yml")));
        // Moved files leave the legacy folder, and snapshots, emptied by the move, is removed.
        assertFalse(Files.exists(legacy.resolve("kits.yml")));
        assertFalse(Files.exists(legacy.resolve("snapshots")));
        // blocked/x.yml stays because its destination is a file, not a directory.
        assertTrue(Files.exists(legacy.resolve("blocked/x.yml")));
        // Sorted because the warnings come in walk order; "data" sorts before "file", which fixes
        // the order compared.
        assertEquals(List.of(
                "Keeping legacy data because the destination is not a directory: " + current.resolve("blocked"),
                "Keeping legacy file because the destination already exists: " + legacy.resolve("config.yml"),
                "Keeping legacy file because the destination already exists: " + legacy.resolve("data/b.yml")),
                warnings.stream().sorted().toList());

        // The legacy root stays while anything, above all config.yml, is left in it.
        PluginDataMigrator.removeEmptyLegacyDirectory(legacy, current);
        assertTrue(Files.isDirectory(legacy));
    }

    @Test
    void legacyRootGoesOnlyWhenEmptyAndConfigMoved() throws IOException {
        Path legacy = plugins.resolve("CDuels");
        Path current = plugins.resolve("cduels");
        write(legacy.resolve("config.yml"), "old config");
        PluginDataMigrator.migrate(legacy, current, warning -> { });
        // With config.yml gone from the destination, the empty legacy folder is still kept.
        Files.delete(current.resolve("config.yml"));
        PluginDataMigrator.removeEmptyLegacyDirectory(legacy, current);
        assertTrue(Files.isDirectory(legacy));
        write(current.resolve("config.yml"), "config");
        // Once the destination has config.yml again, the empty legacy folder is deleted.
        PluginDataMigrator.removeEmptyLegacyDirectory(legacy, current);
        assertFalse(Files.exists(legacy));

        // A legacy folder that no longer exists makes migrate return without error.
        PluginDataMigrator.migrate(legacy, current, warning -> { });
        write(legacy, "not a folder");
        // A legacy path that is a regular file makes migrate fail with IOException.
        assertThrows(IOException.class, () -> PluginDataMigrator.migrate(legacy, current, warning -> { }));
    }
}
