package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Paper API stand-in: a player joined. */
public class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
