/*
 * Decides whether a typed command line is blocked by comparing its lowercased label, the first
 * word without a leading slash, against allowed and blocked lists, both of which must be non-null.
 */
package capy.cduels.util;

import java.util.List;
import java.util.Locale;

public final class CommandAccessUtil {
    private CommandAccessUtil() {
    }

    public static String extractCommandLabel(String rawCommandLine) {
        if (rawCommandLine == null || rawCommandLine.isBlank()) {
            return "";
        }
        String line = rawCommandLine.trim();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        int space = line.indexOf(' ');
        // For "/Spawn home" the label is "spawn"; a namespaced label such as "minecraft:tp" is
        // compared whole.
        String label = space < 0 ? line : line.substring(0, space);
        return label.toLowerCase(Locale.ROOT);
    }

    public static boolean isCommandBlocked(String rawCommandLine,
                                           List<String> blockedCommands,
                                           List<String> allowedCommands,
                                           boolean allowlistMode) {
        String label = extractCommandLabel(rawCommandLine);
        if (label.isEmpty()) {
            return false;
        }

        // An allowed entry wins in both modes, even if the same label is also in the blocked list.
        if (allowedCommands.stream().map(value -> value.toLowerCase(Locale.ROOT)).anyMatch(label::equals)) {
            return false;
        }

        if (allowlistMode) {
            if (allowedCommands.isEmpty()) {
                return true;
            }
            // Allowed labels have already returned false, so in allowlist mode any label reaching
            // here is blocked.
            return allowedCommands.stream()
                    .map(value -> value.toLowerCase(Locale.ROOT))
                    .noneMatch(label::equals);
        }

        return blockedCommands.stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .anyMatch(label::equals);
    }
}
