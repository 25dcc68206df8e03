/*
 * Turns configured duel hook commands into strings ready to dispatch. readCommands loads a list or
 * single string from config, duelPlaceholders builds the substitution map for one duel,
 * applyPlaceholders fills in each line, and normalizeCommand trims it and drops a leading slash.
 */
package capy.cduels.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public final class DuelCommandHookUtil {
    private DuelCommandHookUtil() {
    }

    public static List<String> readCommands(FileConfiguration config, String configPath) {
        Object raw = config.get(configPath);
        // The duel. prefix is tried only when the key is absent and contains no dot, so a lookup
        // of "on_start" also checks "duel.on_start".
        if (raw == null && !configPath.contains(".")) {
            raw = config.get("duel." + configPath);
        }
        return readCommands(raw);
    }

    public static List<String> readCommands(Object raw) {
        if (raw instanceof List<?> list) {
            ArrayList<String> commands = new ArrayList<>();
            for (Object entry : list) {
                // Null entries are skipped and other entries become trimmed text, so blank lines
                // never become commands.
                if (entry == null) {
                    continue;
                }
                String line = entry.toString().trim();
                if (!line.isEmpty()) {
                    commands.add(line);
                }
            }
            return commands;
        }
        if (raw instanceof String single) {
            String trimmed = single.trim();
            return trimmed.isEmpty() ? List.of() : List.of(trimmed);
        }
        // Null or any other value type yields an empty immutable list.
        return List.of();
    }

    public static Map<String, String> duelPlaceholders(String arenaName,
                                                       String kitName,
                                                       String reason,
                                                       String primaryName,
                                                       String secondaryName) {
        // Insertion order fixes the replacement order. The primary name fills both %winner% and
        // %player%, the secondary name fills %loser%, %opponent% and %oponent%, and nulls become
        // empty text.
        LinkedHashMap<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("%arena%", arenaName == null ? "" : arenaName);
        placeholders.put("%kit%", kitName == null ? "" : kitName);
        placeholders.put("%reason%", reason == null ? "" : reason);
        placeholders.put("%winner%", primaryName == null ? "" : primaryName);
        placeholders.put("%loser%", secondaryName == null ? "" : secondaryName);
        placeholders.put("%player%", primaryName == null ? "" : primaryName);
        placeholders.put("%opponent%", secondaryName == null ? "" : secondaryName);
        placeholders.put("%oponent%", secondaryName == null ? "" : secondaryName);
        return placeholders;
    }

    public static String applyPlaceholders(String commandLine, Map<String, String> placeholders) {
        String resolved = commandLine;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Keys are replaced in sequence, so an earlier value that contains a later key, such
            // as an arena named "%kit%", is itself replaced.
            resolved = resolved.replace(entry.getKey(), entry.getValue());
        }
        return resolved;
    }

    public static String normalizeCommand(String resolved) {
        if (resolved == null) {
            return "";
        }
        String trimmed = resolved.trim();
        if (trimmed.startsWith("/")) {
            // Only one leading slash is removed.
            return trimmed.substring(1);
        }
        return trimmed;
    }
}
