package org.bukkit.plugin;

/** Paper API stand-in: a loaded plugin. */
public interface Plugin {
}
