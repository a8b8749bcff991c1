package org.bukkit.command;

/** Paper API stand-in: a command. */
public abstract class Command {
}
