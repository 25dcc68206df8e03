/* Stand-in for the Bukkit server API: the name, main class, version, authors and dependencies read from plugin.yml. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml().load(stream);
        // Bukkit's own constructor throws its checked InvalidDescriptionException for a bad
        // plugin.yml and also requires a version. This stub throws IllegalArgumentException and
        // needs only name and main.
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = map.get("name").toString();
        main = map.get("main").toString();
        // A plugin.yml with no version gives the text "null" here, where Bukkit would reject the
        // file.
        version = String.valueOf(map.get("version"));
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(strings(map.get("authors")));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        } else if (value != null) {
            list.add(value.toString());
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }
}
