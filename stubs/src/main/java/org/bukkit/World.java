package org.bukkit;

/** Paper API stand-in: a world. */
public interface World {

    String getName();
}
