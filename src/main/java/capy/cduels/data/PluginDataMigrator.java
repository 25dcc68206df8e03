/*
 * Moves a plugin's data from a legacy folder into the current one without overwriting anything
 * already there. migrate walks the legacy tree recursively: it moves each file whose destination
 * is free, merges subfolders into existing ones and deletes nested legacy folders once they are
 * empty. Conflicts are reported through the warning callback and left in place.
 * removeEmptyLegacyDirectory is a separate step that deletes the legacy root only once it is empty
 * and the config has reached the current folder.
 */
package capy.cduels.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class PluginDataMigrator {
    private PluginDataMigrator() {
    }

    /**
     * A missing legacy path means there is nothing to migrate, but a path that exists and is not a
     * directory is an error.
     */
    public static void migrate(Path legacyDirectory, Path currentDirectory, Consumer<String> warningLogger) throws IOException {
        if (!Files.exists(legacyDirectory)) {
            return;
        }
        if (!Files.isDirectory(legacyDirectory)) {
            throw new IOException("Legacy plugin data path is not a directory: " + legacyDirectory);
        }

        Files.createDirectories(currentDirectory);
        migrateDirectory(legacyDirectory, currentDirectory, warningLogger, true);
    }

    public static void removeEmptyLegacyDirectory(Path legacyDirectory, Path currentDirectory) throws IOException {
        // The legacy root is kept while it still holds config.yml, or while the current folder has
        // no config.yml as a regular file.
        if (!Files.isDirectory(legacyDirectory)
            || Files.exists(legacyDirectory.resolve("config.yml"))
            || !Files.isRegularFile(currentDirectory.resolve("config.yml"))) {
            return;
        }

        try (Stream<Path> contents = Files.list(legacyDirectory)) {
            if (contents.findAny().isEmpty()) {
                Files.delete(legacyDirectory);
            }
        }
    }

    /**
     * When root is true, the top-level legacy folder is never deleted here; removing it is left to
     * removeEmptyLegacyDirectory.
     */
    private static void migrateDirectory(Path source, Path target, Consumer<String> warningLogger, boolean root)
        throws IOException {
        try (Stream<Path> contents = Files.list(source)) {
            // The whole listing is collected into a list before any entry is moved out of the
            // folder.
            for (Path sourceEntry : contents.toList()) {
                Path targetEntry = target.resolve(sourceEntry.getFileName());
                // Symbolic links to directories are not descended into; they fall through and are
                // moved as links, like files.
                if (Files.isDirectory(sourceEntry) && !Files.isSymbolicLink(sourceEntry)) {
                    if (Files.exists(targetEntry) && !Files.isDirectory(targetEntry)) {
                        warningLogger.accept("Keeping legacy data because the destination is not a directory: " + targetEntry);
                        continue;
                    }
                    Files.createDirectories(targetEntry);
                    migrateDirectory(sourceEntry, targetEntry, warningLogger, false);
                    continue;
                }

                if (Files.exists(targetEntry)) {
                    warningLogger.accept("Keeping legacy file because the destination already exists: " + sourceEntry);
                    continue;
                }

                Files.move(sourceEntry, targetEntry);
            }
        }

        // A nested folder is deleted only if every entry left it, so a single file kept because of
        // a conflict keeps its folder.
        if (!root) {
            try (Stream<Path> contents = Files.list(source)) {
                if (contents.findAny().isEmpty()) {
                    Files.delete(source);
                }
            }
        }
    }
}
