package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Paper API stand-in: an online player. */
public interface Player extends OfflinePlayer, CommandSender {

    World getWorld();
}
