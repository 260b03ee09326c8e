// Stand-in for the Bukkit API (the Paper server's jar is not served here): a tree of values addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** The section that holds the defaults for this one, or null. */
    protected ConfigurationSection defaults() {
        if (root == this) return null;
        ConfigurationSection rootDefaults = root.defaults();
        if (rootDefaults == null || fullPath.isEmpty()) return rootDefaults;
        return rootDefaults.getConfigurationSection(fullPath);
    }

    public Object get(String path) {
        Object value = get(path, null);
        if (value != null) return value;
        ConfigurationSection defaults = defaults();
        return defaults == null ? null : defaults.get(path);
    }

    /**
     * An empty path looks up the key "" here, whereas Bukkit's get gives the section itself for an
     * empty path.
     */
    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        ConfigurationSection child = sectionAt(path.substring(0, dot));
        return child == null ? def : child.get(path.substring(dot + 1), def);
    }

    /** A null value removes the path. Maps become sections. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else if (value instanceof Map<?, ?> values) createSection(path).fill(values);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        ConfigurationSection child = sectionAt(head);
        if (child == null) {
            if (value == null) return;
            child = createSection(head);
        }
        child.set(path.substring(dot + 1), value);
    }

    private ConfigurationSection createSection(String key) {
        ConfigurationSection child = new ConfigurationSection(root, fullPath.isEmpty() ? key : fullPath + "." + key);
        map.put(key, child);
        return child;
    }

    private ConfigurationSection sectionAt(String key) {
        return map.get(key) instanceof ConfigurationSection section ? section : null;
    }

    protected void fill(Map<?, ?> values) {
        values.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** Copies every value of the other section that this one lacks. */
    protected void addMissing(ConfigurationSection other) {
        other.map.forEach((key, value) -> {
            if (value instanceof ConfigurationSection otherChild) {
                ConfigurationSection child = sectionAt(key);
                if (child == null && !map.containsKey(key)) child = createSection(key);
                if (child != null) child.addMissing(otherChild);
            } else {
                map.putIfAbsent(key, value);
            }
        });
    }

    protected Map<String, Object> toPlainMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof ConfigurationSection section ? section.toPlainMap() : value));
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection section) return section;
        ConfigurationSection defaults = defaults();
        return value == null && defaults != null ? defaults.getConfigurationSection(path) : null;
    }

    /** The keys directly in this section; the plug-in never asks for deep keys. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, so nested keys such as "a.b" never appear, while Bukkit's
        // getKeys(true) also lists every nested key by its full path.
        return new LinkedHashSet<>(map.keySet());
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public int getInt(String path) {
        return get(path) instanceof Number number ? number.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return get(path) instanceof Number number ? number.longValue() : 0L;
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) if (item != null && !(item instanceof Map || item instanceof List)) result.add(item.toString());
        }
        return result;
    }
}
