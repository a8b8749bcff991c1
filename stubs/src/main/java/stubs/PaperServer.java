package stubs;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Paper/Folia server stand-in: {@code java -jar braderia-stubs.jar [--folia] [--placeholderapi]}, run in a
 * folder that holds plugins/. Loads every plugin jar there as Paper does, runs their tasks, hands console
 * lines (join, world, quit, tps, track, tab, stop, or a plugin command) to them as events and commands.
 */
public final class PaperServer implements Server, PluginManager, BukkitScheduler, AsyncScheduler {

    private record Handler(EventPriority priority, Listener listener, Method method) {}

    private final Path folder;
    private final ClassLoader loader;
    private final boolean placeholderApi;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Set<String> enabled = new HashSet<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, OnlinePlayer> online = new LinkedHashMap<>();
    private final Set<UUID> playedBefore = new HashSet<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "server-async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile double tps = 20;

    /** A server in {@code folder} whose plugins (each with its plugin.yml) are found through {@code loader}. */
    public PaperServer(Path folder, ClassLoader loader, boolean placeholderApi) {
        this.folder = folder;
        this.loader = loader;
        this.placeholderApi = placeholderApi;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        List<String> flags = List.of(args);
        List<URL> jars = new ArrayList<>();
        File[] files = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : files == null ? new File[0] : files) jars.add(jar.toURI().toURL());
        if (flags.contains("--folia")) {
            Path self = Path.of(PaperServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            jars.add(self.resolveSibling("braderia-stubs-folia.jar").toUri().toURL());
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), PaperServer.class.getClassLoader());
        PaperServer server = new PaperServer(Path.of("."), loader, flags.contains("--placeholderapi"));
        server.start();
        CommandSender console = System.out::println;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                if (!line.isBlank()) server.console(console, line.stripLeading());
            } catch (Exception e) {
                System.out.println("Error in '" + line + "': " + e);
            }
        }
        server.stop();
    }

    /** Reads every plugin.yml, then creates and enables each plugin, soft dependencies first. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        List<Map<String, Object>> pending = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
            try (InputStream in = url.openStream()) {
                Map<String, Object> description = new Yaml().load(in);
                description.put("source", url);
                pending.add(description);
            }
        }
        // Only softdepend orders loading: depend and loadbefore are ignored, a missing hard
        // dependency never blocks a plugin, and a cycle loads the first pending plugin.
        while (!pending.isEmpty()) {
            Map<String, Object> next = pending.stream().filter(d -> pending.stream().noneMatch(
                    other -> softDepends(d).contains(other.get("name")))).findFirst().orElse(pending.get(0));
            pending.remove(next);
            String name = String.valueOf(next.get("name"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(next.get("main")))
                    .getDeclaredConstructor().newInstance();
            plugin.init(this, (URL) next.get("source"), next, folder.resolve("plugins").resolve(name));
            plugin.getLogger().info("Enabling " + name + " v" + next.get("version"));
            // An exception from onEnable aborts start and main, where Paper logs it, disables that
            // plugin and goes on with the rest.
            plugin.onEnable();
            plugins.add(plugin);
            enabled.add(name);
        }
    }

    private static List<?> softDepends(Map<String, Object> description) {
        return description.get("softdepend") instanceof List<?> list ? list : List.of();
    }

    /** Disables the plugins in reverse order, then cancels their tasks. */
    public void stop() {
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).onDisable();
        plugins.clear();
        pool.shutdownNow();
    }

    /** Runs one console line. */
    public void console(CommandSender sender, String line) throws Exception {
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? UUID.fromString(words[2]) : null);
            case "world" -> changeWorld(words[1], words[2]);
            case "quit" -> quit(words[1]);
            case "tps" -> tps = Double.parseDouble(words[1]);
            case "track" -> track(words);
            case "tab" -> sender.sendMessage(String.join(", ", tabComplete(sender, line.substring(4))));
            default -> dispatchCommand(sender, line);
        }
    }

    /** A player joins in world "world"; {@code id} null gives the name's offline-mode id. */
    public Player join(String name, UUID id) {
        UUID uuid = id != null ? id
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // hasPlayedBefore is true only for an id already seen in this run, whereas Paper reads it
        // from saved player data.
        OnlinePlayer player = new OnlinePlayer(name, uuid, !playedBefore.add(uuid));
        online.put(name, player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void changeWorld(String name, String world) {
        OnlinePlayer player = online.get(name);
        player.world = world;
        callEvent(new PlayerChangedWorldEvent(player));
    }

    public void quit(String name) {
        callEvent(new PlayerQuitEvent(online.remove(name)));
    }

    /** Stands in for another plugin calling BraderiaApi.track: {@code track <player|-> <event> [value] [key=value ...]}. */
    private void track(String[] words) throws Exception {
        Double value = null;
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int i = 3; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) value = Double.valueOf(words[i]);
            else properties.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        loader.loadClass("gg.braderia.paper.BraderiaApi")
                .getMethod("track", String.class, String.class, Player.class, Double.class, Map.class)
                .invoke(null, words[2], null, online.get(words[1]), value, properties);
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = command(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], List.of(words).subList(1, words.length).toArray(String[]::new));
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = command(words[0]);
        return command == null ? List.of()
                : command.tabComplete(sender, words[0], List.of(words).subList(1, words.length).toArray(String[]::new));
    }

    private PluginCommand command(String label) {
        return plugins.stream().map(p -> p.getCommand(label)).filter(c -> c != null).findFirst().orElse(null);
    }

    private void callEvent(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                System.out.println("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers. Bukkit also registers the listener class's
        // non-public @EventHandler methods and checks that the parameter is an Event.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(annotation.priority(), listener, method));
            }
        }
        // The plugin argument is unused, so handlers outlive their plugin's onDisable, unlike
        // Bukkit's unregister on disable. The stable sort keeps registration order within one
        // priority.
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public boolean isPluginEnabled(String name) {
        // PlaceholderAPI counts as enabled under --placeholderapi even though no such plugin is
        // loaded.
        return enabled.contains(name) || (placeholderApi && name.equals("PlaceholderAPI"));
    }

    /**
     * The plugin argument is ignored, so disabling a plugin cancels none of its tasks; only stop's
     * shutdownNow ends them.
     */
    private void schedule(Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        ScheduledTask handle = new ScheduledTask() {};
        Runnable run = () -> {
            try {
                task.accept(handle);
            } catch (RuntimeException e) {
                System.out.println("Task threw " + e);
            }
        };
        if (period > 0) pool.scheduleAtFixedRate(run, delay, period, unit);
        else pool.schedule(run, delay, unit);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        schedule(t -> task.run(), 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // A tick is always 50 ms, whatever the tps value. A period of 0 runs once here, where
        // Bukkit repeats it every tick.
        schedule(t -> task.run(), delayTicks * 50, periodTicks * 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        schedule(task, 0, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period, TimeUnit unit) {
        schedule(task, delay, period, unit);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public double[] getTPS() {
        // All three averages are the one value set from the console, not Paper's 1, 5 and 15
        // minute means.
        return new double[] {tps, tps, tps};
    }

    private static final class OnlinePlayer implements Player {
        private final String name;
        private final UUID id;
        private final boolean playedBefore;
        private volatile String world = "world";

        OnlinePlayer(String name, UUID id, boolean playedBefore) {
            this.name = name;
            this.id = id;
            this.playedBefore = playedBefore;
        }

        @Override public UUID getUniqueId() { return id; }
        @Override public String getName() { return name; }
        @Override public boolean hasPlayedBefore() { return playedBefore; }
        @Override public World getWorld() { String current = world; return () -> current; }
        @Override public void sendMessage(String message) { System.out.println("[to " + name + "] " + message); }
    }
}
