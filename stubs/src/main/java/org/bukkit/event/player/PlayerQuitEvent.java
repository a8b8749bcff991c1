package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Paper API stand-in: a player left. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
