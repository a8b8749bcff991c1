package gg.braderia.paper;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Resolves PlaceholderAPI tokens (e.g. {@code %vault_eco_balance%}) inside the
 * {@code properties} of an event fired for a real player.
 *
 * <p>The PlaceholderAPI class is never referenced directly, so Braderia loads on
 * servers that don't run it. {@link #tryCreate()} only builds a bridge when the
 * plugin is actually enabled; per-call failures degrade to returning the
 * properties unchanged.
 */
final class PlaceholderApiBridge {

    private final Method setPlaceholders;

    private PlaceholderApiBridge(final Method setPlaceholders) {
        this.setPlaceholders = setPlaceholders;
    }

    /** Returns a bridge if PlaceholderAPI is present and enabled, otherwise {@code null}. */
    static PlaceholderApiBridge tryCreate() {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return null;
        }
        try {
            final Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            final Method method = papi.getMethod(
                    "setPlaceholders", OfflinePlayer.class, String.class);
            return new PlaceholderApiBridge(method);
        } catch (final Throwable unavailable) {
            return null;
        }
    }

    /**
     * Expands every {@link String} value in {@code properties} against
     * {@code player} via PlaceholderAPI. If any value changed, returns a copy
     * holding the expanded values; otherwise returns {@code properties} itself.
     * The original map is never modified. Unexpanded tokens are left as-is
     * rather than dropped.
     */
    Map<String, Object> expand(final Player player, final Map<String, Object> properties) {
        if (player == null || properties == null || properties.isEmpty()) {
            return properties;
        }
        Map<String, Object> expanded = null;
        for (final Map.Entry<String, Object> entry : properties.entrySet()) {
            final Object value = entry.getValue();
            if (!(value instanceof String stringValue) || stringValue.indexOf('%') < 0) {
                continue;
            }
            try {
                final String result =
                        (String) setPlaceholders.invoke(null, player, stringValue);
                if (result != null && !result.equals(stringValue)) {
                    if (expanded == null) {
                        expanded = new LinkedHashMap<>(properties);
                    }
                    expanded.put(entry.getKey(), result);
                }
            } catch (final Throwable ignored) {
                // Leave the token untouched on per-call failure.
            }
        }
        return expanded == null ? properties : expanded;
    }
}
