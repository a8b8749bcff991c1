package org.bukkit.event;

/** Paper API stand-in: marks a class holding {@link EventHandler} methods. */
public interface Listener {
}
