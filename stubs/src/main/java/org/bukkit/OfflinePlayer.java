package org.bukkit;

import java.util.UUID;

/** Paper API stand-in: a player, online or not. */
public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean hasPlayedBefore();
}
