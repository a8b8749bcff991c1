/*
 * Declares only six of the many methods of the Bukkit Server interface, so plug-in code built
 * against it can reach only these.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Paper API stand-in: the server a plugin runs in. */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    AsyncScheduler getAsyncScheduler();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    double[] getTPS();
}
