/*
 * Turns player join, quit and world-change events into SessionRecords passed to the HTTP client. A
 * join creates a SessionHandle with a fresh random session id and stores it by player UUID. Quit
 * and world-change look up that handle, so their records share the join's session id. The online
 * count is updated on every join and quit, even with no client. A player who joined while no
 * client existed has no handle, so their later quit and world changes produce no records.
 */
package gg.braderia.paper;

import gg.braderia.common.SessionHandle;
import gg.braderia.common.BraderiaHttpClient;
import gg.braderia.common.dto.SessionRecord;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Buffers a SessionRecord on join, leave, and (optionally) world change. */
public final class SessionListeners implements Listener {

    private final BraderiaPlugin plugin;
    /**
     * Holds one handle per online player, but only for joins seen while a client existed. Quit
     * removes the entry.
     */
    private final ConcurrentHashMap<UUID, SessionHandle> sessions = new ConcurrentHashMap<>();

    public SessionListeners(BraderiaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after all other priorities, so this records the final outcome of the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // The count changes before the client check, so it stays correct while the plugin is idle.
        plugin.onPlayerConnected();
        BraderiaHttpClient client = plugin.client();
        if (client == null) return; // handlers are always registered; drop until a key exists
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();
        long ts = System.currentTimeMillis();
        String world = player.getWorld().getName();
        // The join time and starting world are kept with the session id for later events.
        SessionHandle handle = new SessionHandle(UUID.randomUUID(), ts, world);
        sessions.put(playerId, handle);
        client.recordSession(new SessionRecord(
                playerId.toString(),
                player.getName(),
                SessionRecord.TYPE_JOIN,
                handle.sessionId().toString(),
                world,
                !player.hasPlayedBefore(),
                plugin.platform(playerId),
                ts
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Always maintain the online count so it's right the moment a key is added.
        plugin.onPlayerDisconnected();
        BraderiaHttpClient client = plugin.client();
        Player player = event.getPlayer();
        // The entry is removed before the client check, so a quit with no key still clears the
        // map.
        SessionHandle handle = sessions.remove(player.getUniqueId());
        // The handle is null when the player joined while no key was configured, so no leave is
        // recorded without a matching join.
        if (client == null || handle == null) return;
        client.recordSession(SessionRecord.of(
                player.getUniqueId().toString(),
                player.getName(),
                SessionRecord.TYPE_LEAVE,
                handle.sessionId().toString(),
                player.getWorld().getName(),
                System.currentTimeMillis()
        ));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // World tracking is a config switch; when it is off, the handle's stored world is not
        // updated either.
        if (!plugin.trackWorlds()) return;
        BraderiaHttpClient client = plugin.client();
        if (client == null) return;
        Player player = event.getPlayer();
        SessionHandle handle = sessions.get(player.getUniqueId());
        if (handle == null) return;
        String newWorld = player.getWorld().getName();
        // The handle stores the latest world for this session.
        handle.world(newWorld);
        // A world change is sent as TYPE_JOIN with the existing session id, so it counts as
        // joining the new world within the same session rather than starting a new one.
        client.recordSession(SessionRecord.of(
                player.getUniqueId().toString(),
                player.getName(),
                SessionRecord.TYPE_JOIN,
                handle.sessionId().toString(),
                newWorld,
                System.currentTimeMillis()
        ));
    }
}
