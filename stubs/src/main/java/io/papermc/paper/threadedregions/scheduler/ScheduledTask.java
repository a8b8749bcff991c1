package io.papermc.paper.threadedregions.scheduler;

/** Paper/Folia API stand-in: a scheduled task, handed to the task itself. */
public interface ScheduledTask {
}
