// Stand-in for PlaceholderAPI's me.clip.placeholderapi.PlaceholderAPI: replaces %identifier_params%
// placeholders in a text through the registered expansions.
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    /** Registered expansions by lower-cased identifier. */
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /**
     * Replaces every %identifier_params% whose identifier belongs to a registered expansion with
     * what that expansion answers; placeholders it answers with null, and unknown ones, stay as written.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        final Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        final StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            final PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            final String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** {@link #setPlaceholders(OfflinePlayer, String)} on each line. */
    public static List<String> setPlaceholders(OfflinePlayer player, List<String> text) {
        if (text == null) {
            return null;
        }
        final List<String> result = new ArrayList<>(text.size());
        for (String line : text) {
            result.add(setPlaceholders(player, line));
        }
        return result;
    }

    /** Registers an expansion, replacing one with the same identifier; called by {@link PlaceholderExpansion#register()}. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        final String identifier = expansion.getIdentifier();
        if (identifier == null || identifier.isEmpty()) {
            return false;
        }
        EXPANSIONS.put(identifier.toLowerCase(Locale.ROOT), expansion);
        return true;
    }
}
