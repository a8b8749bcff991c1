package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

/** PlaceholderAPI stand-in: expands %player_name% and %player_uuid%; other tokens stay as they are. */
public final class PlaceholderAPI {

    private PlaceholderAPI() {}

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return text.replace("%player_name%", player.getName())
                .replace("%player_uuid%", player.getUniqueId().toString());
    }
}
