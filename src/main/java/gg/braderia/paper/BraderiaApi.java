package gg.braderia.paper;

import gg.braderia.common.dto.EventRecord;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Public event-tracking API. Other plugins can call {@link #track} to
 * report a custom event.
 *
 * <p>Custom analytics events require a <b>paid</b> plan. When a custom event is
 * tracked on a non-premium server it is dropped (not retried, not queued),
 * Braderia prints a one-time console warning, and built-in session tracking is
 * unaffected.
 */
public final class BraderiaApi {

    private static volatile BraderiaPlugin plugin;

    /** Event names already warned about, so each name warns exactly once. */
    private static final Set<String> warnedEventNames =
            ConcurrentHashMap.newKeySet();

    private BraderiaApi() {}

    /**
     * Tracks a custom analytics event for the given player with no numeric value.
     * If a {@link PlaceholderApiBridge} is installed, string values containing a
     * {@code %token%} are resolved against {@code player} before sending.
     */
    public static void track(final String name, final String category,
                             final Player player, final Map<String, Object> properties) {
        track(name, category, player, null, properties);
    }

    /**
     * Tracks a custom analytics event for the given player. Placeholder
     * expansion (if PlaceholderAPI is installed) runs against {@code player}.
     */
    public static void track(final String name, final String category, final Player player,
                             final Double value, final Map<String, Object> properties) {
        final BraderiaPlugin instance = plugin;
        if (instance == null || instance.client() == null || name == null || name.isBlank()) {
            return; // Braderia not enabled, not configured, or invalid input: drop silently.
        }
        if (!instance.license().isPremium()) {
            // Custom events are a paid feature. Built-in session tracking is
            // unaffected; only this event is dropped rather than queued or retried.
            if (warnedEventNames.add(name)) {
                instance.getLogger().warning(
                        "Custom event '" + name + "' dropped: custom analytics events require "
                                + "a paid Braderia plan (current plan: " + instance.license().plan()
                                + "). Built-in session tracking is unaffected. This warning is "
                                + "shown once per event name.");
            }
            return;
        }
        Map<String, Object> props = properties;
        final PlaceholderApiBridge bridge = instance.placeholders();
        if (bridge != null && player != null) {
            props = bridge.expand(player, props);
        }
        instance.client().recordEvent(new EventRecord(
                name,
                category,
                player != null ? player.getUniqueId().toString() : null,
                value,
                props,
                UUID.randomUUID().toString(),
                System.currentTimeMillis()
        ));
    }

    /** @return {@code true} if the connected server's plan permits custom analytics events. */
    public static boolean isPremium() {
        final BraderiaPlugin instance = plugin;
        return instance != null && instance.license().isPremium();
    }

    static void init(BraderiaPlugin instance) {
        plugin = instance;
    }

    static void clear() {
        plugin = null;
        warnedEventNames.clear();
    }
}
