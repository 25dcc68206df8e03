/* Rules: reading duel hook commands from config and filling in their placeholders. */
package capy.cduels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import capy.cduels.util.DuelCommandHookUtil;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DuelCommandHookUtilTest {
    @Test
    void readsListsAndSingleLinesWithTheDuelPrefixFallback() {
        // In a list, null and blank entries are dropped and the rest are trimmed. A single string
        // gives a one-line list, and a number gives nothing.
        YamlConfiguration config = new YamlConfiguration();
        config.set("duel.on_start", Arrays.asList(" say go ", null, "   ", "/give %winner% apple"));
        config.set("hooks.end", "  say end ");
        config.set("hooks.count", 5);
        // on_start has nothing at its own path, so the commands are read from duel.on_start.
        assertEquals(List.of("say go", "/give %winner% apple"), DuelCommandHookUtil.readCommands(config, "on_start"));
        assertEquals(List.of("say end"), DuelCommandHookUtil.readCommands(config, "hooks.end"));
        assertEquals(List.of(), DuelCommandHookUtil.readCommands(config, "hooks.count"));
        // A dotted path gets no duel. fallback.
        assertEquals(List.of(), DuelCommandHookUtil.readCommands(config, "x.on_start"));
    }

    @Test
    void placeholdersFillEveryNameAndNormalizeDropsOneSlash() {
        // A null kit becomes an empty value, as kit[] shows. %player% gets the winner, while
        // %opponent% and %oponent% get the loser.
        Map<String, String> values = DuelCommandHookUtil.duelPlaceholders("Pit", null, "death", "Alice", "Bob");
        String line = DuelCommandHookUtil.applyPlaceholders(
                " //say %winner%/%player% beat %loser%/%opponent%/%oponent% in %arena% kit[%kit%] by %reason% ", values);
        // normalizeCommand trims the line and removes one leading slash, so //say becomes /say.
        // Null gives an empty string.
        assertEquals("/say Alice/Alice beat Bob/Bob/Bob in Pit kit[] by death", DuelCommandHookUtil.normalizeCommand(line));
        assertEquals("", DuelCommandHookUtil.normalizeCommand(null));
    }
}
