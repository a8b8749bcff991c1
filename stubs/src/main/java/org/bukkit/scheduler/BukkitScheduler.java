package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Paper API stand-in: the tick scheduler (1 tick = 50 ms). */
public interface BukkitScheduler {

    void runTaskAsynchronously(Plugin plugin, Runnable task);

    void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
}
