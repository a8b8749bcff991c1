package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Paper API stand-in: a player moved to another world. */
public class PlayerChangedWorldEvent extends PlayerEvent {

    public PlayerChangedWorldEvent(Player player) {
        super(player);
    }
}
