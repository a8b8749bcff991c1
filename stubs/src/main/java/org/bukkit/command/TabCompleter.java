package org.bukkit.command;

import java.util.List;

/** Paper API stand-in: completes a command's arguments. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
