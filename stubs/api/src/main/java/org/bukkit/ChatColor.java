/* Stand-in for the Bukkit server API: colour and format codes, written with the section sign. */
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private ChatColor() {
    }

    /** Each altColorChar followed by a colour or format code letter becomes the section sign and that letter in lower case. */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        Pattern code = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE);
        return code.matcher(textToTranslate).replaceAll(match -> "\u00a7" + match.group(1).toLowerCase());
    }
}
