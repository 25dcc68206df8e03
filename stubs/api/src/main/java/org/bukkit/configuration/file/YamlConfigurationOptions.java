/* Stand-in for the Bukkit server API: the options of a YAML configuration; only its path separator. */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    char pathSeparator = '.';

    /** The character that steps into a nested section in the configuration's paths. */
    public YamlConfigurationOptions pathSeparator(char separator) {
        this.pathSeparator = separator;
        return this;
    }
}
