/*
 * Looks up the latest released version. check reads the address from compatibility.update-check.url
 * in config.yml, fetches it on an async scheduler task and takes the first non-blank line of the
 * response as the latest version. The result is handed to the callback on the main thread: a
 * failure with a message when the address is unset or cannot be read, otherwise the latest
 * version and whether it is newer than the running one, comparing the number groups in order
 * (1.10 is newer than 1.9).
 */
package capy.cduels.data;

import capy.cduels.CDuels;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

public class UpdateChecker {
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final CDuels plugin;

    public UpdateChecker(CDuels plugin) {
        this.plugin = plugin;
    }

    public record Result(boolean success, String message, String latestVersion, boolean updateAvailable) {
    }

    public void check(Consumer<Result> callback) {
        String url = plugin.getConfig().getString("compatibility.update-check.url", "").trim();
        String current = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Result result = url.isEmpty()
                    ? new Result(false, "no compatibility.update-check.url is set", null, false)
                    : fetch(url, current);
            // A plugin disabled while the request ran can no longer schedule tasks.
            if (plugin.isEnabled()) {
                Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
            }
        });
    }

    private static Result fetch(String url, String current) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    return new Result(false, "HTTP " + status + " from " + url, null, false);
                }
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (!line.isBlank()) {
                            String latest = line.trim();
                            return new Result(true, "latest version " + latest, latest, isNewer(latest, current));
                        }
                    }
                }
                return new Result(false, "empty response from " + url, null, false);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return new Result(false, "cannot read " + url + ": " + e.getMessage(), null, false);
        }
    }

    /**
     * Example: 1.2.10 is newer than 1.2.9, 1.2.1 than 1.2, and 1.2 and 1.2-SNAPSHOT are equal.
     * A missing group counts as 0.
     */
    private static boolean isNewer(String latest, String current) {
        Matcher a = NUMBER.matcher(latest);
        Matcher b = NUMBER.matcher(current == null ? "" : current);
        while (true) {
            boolean hasA = a.find();
            boolean hasB = b.find();
            if (!hasA && !hasB) {
                return false;
            }
            int compare = new BigInteger(hasA ? a.group() : "0").compareTo(new BigInteger(hasB ? b.group() : "0"));
            if (compare != 0) {
                return compare > 0;
            }
        }
    }
}
