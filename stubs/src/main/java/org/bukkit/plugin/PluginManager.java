package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Paper API stand-in: the server's plugin and event registry. */
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
