package gg.braderia.paper;

import gg.braderia.common.LicenseState;
import gg.braderia.common.BraderiaHttpClient;
import gg.braderia.common.BraderiaLog;
import gg.braderia.common.dto.LicenseInfo;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Entry point. Branches on Folia vs Paper/Spigot for scheduling, resolves the
 * platform per player, starts the client from an API key, and heartbeats
 * health metrics.
 */
public final class BraderiaPlugin extends JavaPlugin {

    // Heartbeat cadence. The Folia async scheduler takes SECONDS while the
    // Bukkit tick scheduler takes TICKS; 30s == 600t.
    private static final long HEARTBEAT_PERIOD_TICKS = 600L; // Bukkit scheduler unit
    private static final long HEARTBEAT_PERIOD_SECONDS = 30L; // Folia async scheduler unit

    private volatile BraderiaHttpClient client;
    private final LicenseState license = new LicenseState();
    private final AtomicInteger onlineCount = new AtomicInteger();
    private boolean trackWorlds = true;
    private String apiBase = "https://api.statsvc.example";
    private boolean folia;
    private PlatformResolver platformResolver;
    private PlaceholderApiBridge placeholders;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        folia = detectFolia();
        platformResolver = new PlatformResolver();
        placeholders = PlaceholderApiBridge.tryCreate();

        // Event handlers are always registered.
        getServer().getPluginManager().registerEvents(new SessionListeners(this), this);

        PluginCommand command = getCommand("braderia");
        if (command != null) {
            command.setExecutor(new BraderiaCommand(this));
        }

        BraderiaApi.init(this);
        scheduleHeartbeat();

        // With a key, go live. Without one, stay idle (handlers no-op on a null
        // client) and log next steps so the server can be connected later via
        // `/braderia reload`.
        if (!startClient()) {
            getLogger().warning("No api-key set in config.yml — Braderia is idle. "
                    + "Create a server at https://statsvc.example, paste the key into "
                    + "config.yml and run /braderia reload (or restart).");
        }
    }

    @Override
    public void onDisable() {
        BraderiaApi.clear();
        BraderiaHttpClient current = client;
        client = null;
        if (current != null) {
            current.shutdown(currentTps());
        }
    }

    /**
     * Builds and wires a live client when an api-key is present.
     *
     * @return {@code true} if a client went live, {@code false} if Braderia is idle
     *         (no key). Callers decide whether to narrate the idle state.
     */
    private boolean startClient() {
        String apiKey = getConfig().getString("api-key", "");
        if (apiKey == null || apiKey.isBlank()) {
            return false;
        }
        apiBase = getConfig().getString("api-base", "https://api.statsvc.example");
        int flushInterval = Math.max(1, Math.min(60, getConfig().getInt("flush-interval-seconds", 5)));
        trackWorlds = getConfig().getBoolean("track-worlds", true);
        onlineCount.set(getServer().getOnlinePlayers().size());

        BraderiaHttpClient c = new BraderiaHttpClient(apiBase, apiKey, flushInterval, new BukkitLog());
        c.scheduleLicenseRefresh(license);
        client = c;
        getLogger().info("Braderia starting (api-base=" + apiBase + ", flush=" + flushInterval + "s"
                + ", track-worlds=" + trackWorlds
                + (folia ? ", folia" : "")
                + (placeholders != null ? ", placeholderapi" : "") + ").");
        validateConnection(c);
        return true;
    }

    /**
     * One async license fetch at startup. Verifies the key, updates the license
     * state and logs the plan. Never blocks startup — a failure is only reported.
     */
    private void validateConnection(BraderiaHttpClient c) {
        runAsyncOnce(() -> {
            LicenseInfo info = c.fetchLicense();
            if (info != null) {
                license.update(info);
                getLogger().info("Braderia connected — plan=" + info.plan()
                        + (info.premium() ? " (custom events enabled)."
                                          : " (free plan: sessions + heartbeats only)."));
            } else {
                getLogger().warning("Braderia could not verify the server key against " + apiBase
                        + " yet. Check the api-key if this persists; session data is still queued and retried.");
            }
        });
    }

    /** {@code /braderia reload} handler. Re-reads config.yml and replaces the client. */
    void reload(CommandSender sender) {
        reloadConfig();
        BraderiaHttpClient old = client;
        client = null;
        if (old != null) {
            // Shut the old client down off the calling thread, which is typically
            // the main/region thread.
            runAsyncOnce(() -> old.shutdown(null));
        }
        if (startClient()) {
            sender.sendMessage("[Braderia] Reloaded — connecting to " + apiBase + ". Run /braderia status shortly.");
        } else {
            sender.sendMessage("[Braderia] Reloaded — no api-key set, Braderia is now idle.");
        }
    }

    /**
     * Heartbeats run on the <b>async</b> scheduler (Folia) or as an async timer
     * (Paper/Spigot). They only read cached state plus the TPS (see
     * {@link #currentTps()}) and max player count.
     */
    private void scheduleHeartbeat() {
        Runnable beat = () -> {
            BraderiaHttpClient c = client;
            if (c != null) {
                c.sendHeartbeat(currentTps(), onlineCount.get(), maxPlayers(), null);
            }
        };
        if (folia) {
            getServer().getAsyncScheduler().runAtFixedRate(this,
                    task -> beat.run(), HEARTBEAT_PERIOD_SECONDS, HEARTBEAT_PERIOD_SECONDS, TimeUnit.SECONDS);
        } else {
            getServer().getScheduler().runTaskTimerAsynchronously(this,
                    beat, HEARTBEAT_PERIOD_TICKS, HEARTBEAT_PERIOD_TICKS);
        }
    }

    /** Runs a one-off async task without blocking the calling (possibly region/main) thread. */
    void runAsyncOnce(Runnable task) {
        if (folia) {
            getServer().getAsyncScheduler().runNow(this, scheduled -> task.run());
        } else {
            getServer().getScheduler().runTaskAsynchronously(this, task);
        }
    }

    private static boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /**
     * Current TPS, capped at 20. On Folia there is no single cross-region TPS,
     * so null is reported rather than a misleading value.
     */
    Double currentTps() {
        if (folia) {
            return null;
        }
        try {
            // Paper API. GUARDED: absent on Spigot - a failure here must never kill the heartbeat.
            double[] tps = getServer().getTPS();
            return tps.length > 0 ? Math.min(20, tps[0]) : null;
        } catch (Throwable spigotWithoutPaperApi) {
            return null; // NoSuchMethodError on Spigot, or unexpected fork behavior.
        }
    }

    /** Maintained on the event thread; read off-thread into heartbeats. */
    int onlineCount() {
        return onlineCount.get();
    }

    /** Called from {@link SessionListeners#onJoin} — regardless of key presence. */
    void onPlayerConnected() {
        onlineCount.incrementAndGet();
    }

    /** Called from {@link SessionListeners#onQuit} — regardless of key presence. */
    void onPlayerDisconnected() {
        // updateAndGet keeps the count floored at 0, so an underflow from
        // mismatched connect/disconnect pairs self-heals instead of going negative.
        onlineCount.updateAndGet(n -> Math.max(0, n - 1));
    }

    /** Platform classification of a joining player. */
    String platform(UUID playerId) {
        return platformResolver.resolve(playerId);
    }

    Integer maxPlayers() {
        return getServer().getMaxPlayers();
    }

    BraderiaHttpClient client() {
        return client;
    }

    LicenseState license() {
        return license;
    }

    PlaceholderApiBridge placeholders() {
        return placeholders;
    }

    String apiBase() {
        return apiBase;
    }

    boolean isFolia() {
        return folia;
    }

    boolean trackWorlds() {
        return trackWorlds;
    }

    /** Bridges {@link BraderiaLog} to Bukkit's logger. */
    private final class BukkitLog implements BraderiaLog {

        @Override
        public void info(String message) {
            getLogger().info(message);
        }

        @Override
        public void warn(String message) {
            getLogger().warning(message);
        }

        @Override
        public void warn(String message, Throwable cause) {
            getLogger().log(Level.WARNING, message, cause);
        }
    }
}
