package org.bukkit.configuration.file;

import java.util.Map;

/** Paper API stand-in: a plugin's config.yml, read into its top-level keys. */
public class FileConfiguration {

    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String path, String def) {
        // Only top-level keys are read; unlike Bukkit, a dotted path never reaches nested
        // sections.
        Object value = values.get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean bool ? bool : def;
    }
}
