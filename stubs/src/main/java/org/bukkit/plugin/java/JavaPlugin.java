package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Paper API stand-in: the base class of a plugin's main class. The server stand-in calls
 * {@link #init} before onEnable, as Paper's plugin loader does.
 */
public abstract class JavaPlugin implements Plugin {

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private URL pluginYml;
    private Map<?, ?> description;
    private Path dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, URL pluginYml, Map<?, ?> description, Path dataFolder) {
        this.server = server;
        this.pluginYml = pluginYml;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(String.valueOf(description.get("name")));
    }

    public void onEnable() {}

    public void onDisable() {}

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** Copies the config.yml beside plugin.yml to the data folder unless one is there. */
    public void saveDefaultConfig() {
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) return;
        try (InputStream in = new URL(pluginYml, "config.yml").openStream()) {
            Files.createDirectories(dataFolder);
            Files.copy(in, file);
        } catch (IOException e) {
            // With no bundled config.yml this throws UncheckedIOException, not the
            // IllegalArgumentException Bukkit's saveResource gives.
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Unlike Bukkit, the jar's own config.yml is never set as defaults, so a key missing from the
     * saved file yields only the caller's default.
     */
    public void reloadConfig() {
        Map<String, Object> values = Map.of();
        Path file = dataFolder.resolve("config.yml");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                Map<String, Object> loaded = new Yaml().load(reader);
                if (loaded != null) values = loaded;
            } catch (IOException e) {
                // A read error throws here, where Bukkit's loader logs it and leaves an empty
                // config.
                throw new UncheckedIOException(e);
            }
        }
        config = new FileConfiguration(values);
    }

    /** The plugin.yml command of that name, or null when plugin.yml declares none. */
    public PluginCommand getCommand(String name) {
        Object declared = description.get("commands");
        if (!(declared instanceof Map<?, ?> map) || !map.containsKey(name)) return null;
        return commands.computeIfAbsent(name, n -> new PluginCommand());
    }
}
