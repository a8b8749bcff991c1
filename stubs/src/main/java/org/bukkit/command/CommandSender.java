package org.bukkit.command;

/** Paper API stand-in: whoever runs a command (the console or a player). */
public interface CommandSender {

    void sendMessage(String message);
}
