package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Paper/Folia API stand-in: the scheduler for work off every region thread. */
public interface AsyncScheduler {

    void runNow(Plugin plugin, Consumer<ScheduledTask> task);

    void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit);
}
