/* Stand-in for the Bukkit server API: objects that save themselves as a map in configuration files. */
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
