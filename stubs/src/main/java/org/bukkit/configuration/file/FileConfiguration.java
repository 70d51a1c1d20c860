// Stand-in for the Bukkit API: only what the BlockOwn plug-in calls.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Values read from YAML. Paths use '.' between nested keys. A key that is missing, or whose value has
 * the wrong type, is looked up in the defaults.
 */
public class FileConfiguration {
    private final Map<?, ?> values;
    private final FileConfiguration defaults;

    public FileConfiguration(Map<?, ?> values, FileConfiguration defaults) {
        this.values = values == null ? Collections.emptyMap() : values;
        this.defaults = defaults;
    }

    /** Reads YAML from the stream and closes it. */
    public static FileConfiguration load(InputStream in, FileConfiguration defaults) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            return new FileConfiguration(root instanceof Map ? (Map<?, ?>) root : null, defaults);
        }
    }

    private Object get(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            Map<?, ?> map = (Map<?, ?>) node;
            node = map.get(key);
            if (node == null) {
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (String.valueOf(e.getKey()).equals(key)) {
                        node = e.getValue();
                    }
                }
            }
        }
        return node;
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : defaults != null && defaults.getBoolean(path);
    }

    public int getInt(String path) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).intValue() : defaults == null ? 0 : defaults.getInt(path);
    }

    public String getString(String path) {
        Object v = get(path);
        return v != null && !(v instanceof Map) ? v.toString() : defaults == null ? null : defaults.getString(path);
    }

    /** The list's scalar items as strings; an empty list when there is none. */
    public List<String> getStringList(String path) {
        Object v = get(path);
        if (!(v instanceof List)) {
            return defaults == null ? new ArrayList<>() : defaults.getStringList(path);
        }
        List<String> result = new ArrayList<>();
        for (Object item : (List<?>) v) {
            if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                result.add(item.toString());
            }
        }
        return result;
    }
}
