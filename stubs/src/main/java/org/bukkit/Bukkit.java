package org.bukkit;

import org.bukkit.plugin.PluginManager;

/** Paper API stand-in: static access to the running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server; Bukkit throws on a second call instead.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }
}
