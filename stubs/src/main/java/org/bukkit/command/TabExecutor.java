package org.bukkit.command;

/** Paper API stand-in: a command executor that also completes. */
public interface TabExecutor extends CommandExecutor, TabCompleter {
}
