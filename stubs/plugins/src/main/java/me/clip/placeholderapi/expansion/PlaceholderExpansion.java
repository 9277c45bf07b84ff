// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: a named
// provider of %identifier_params% values, registered with register().
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    /** The part before the first underscore of the placeholders this expansion answers. */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /**
     * Value of %identifier_params% for the player; null leaves the placeholder unreplaced.
     */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Makes PlaceholderAPI answer this expansion's placeholders. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
