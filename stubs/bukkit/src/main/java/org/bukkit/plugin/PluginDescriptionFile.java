// Stand-in for Bukkit's org.bukkit.plugin.PluginDescriptionFile: what a plugin.yml declares (read with SnakeYAML).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private static final Pattern VALID_NAME = Pattern.compile("^[A-Za-z0-9 _.-]+$");

    private String name;
    private String main;
    private String version;
    private String description;
    private String website;
    private String prefix;
    private String apiVersion;
    private List<String> authors = new ArrayList<>();
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private List<String> loadBefore = List.of();
    private final Map<String, String> permissionDefaults = new java.util.HashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object loaded;
        try {
            // Unlike Bukkit, whose constructor lets a YAMLException escape, any runtime error
            // while parsing is wrapped in InvalidDescriptionException.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e);
        }
        if (!(loaded instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        loadMap(map);
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName.replace(' ', '_');
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private void loadMap(Map<?, ?> map) throws InvalidDescriptionException {
        name = required(map, "name").replace(' ', '_');
        if (!VALID_NAME.matcher(name).matches()) {
            throw new InvalidDescriptionException("name '" + name + "' contains invalid characters.");
        }
        version = required(map, "version");
        main = required(map, "main");
        if (main.startsWith("org.bukkit.")) {
            throw new InvalidDescriptionException("main may not be within the org.bukkit namespace");
        }
        description = optional(map, "description");
        website = optional(map, "website");
        prefix = optional(map, "prefix");
        apiVersion = optional(map, "api-version");
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        // Entries under authors get spaces turned into underscores by list, which Bukkit does only
        // for plugin names; the single author value keeps its spaces.
        authors.addAll(list(map, "authors"));
        depend = list(map, "depend");
        softDepend = list(map, "softdepend");
        // Keys such as commands, provides, load and libraries are not read, unlike Bukkit.
        loadBefore = list(map, "loadbefore");
        // Only the default of each declared permission (true, false, op, not op) is kept.
        if (map.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, value) -> permissionDefaults.put(permission.toString().toLowerCase(java.util.Locale.ROOT),
                    value instanceof Map<?, ?> node && node.get("default") != null ? node.get("default").toString() : "op"));
        }
    }

    private static String required(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            throw new InvalidDescriptionException(key + " is not defined");
        }
        return value.toString();
    }

    private static String optional(Map<?, ?> map, String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    private static List<String> list(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object value = map.get(key);
        if (value == null) {
            return List.of();
        }
        if (!(value instanceof Iterable<?> iterable)) {
            throw new InvalidDescriptionException(key + " is of wrong type");
        }
        List<String> result = new ArrayList<>();
        for (Object entry : iterable) {
            result.add(entry.toString().replace(' ', '_'));
        }
        return List.copyOf(result);
    }

    /**
     * Not in Bukkit's class, which gives parsed Permission objects through getPermissions instead.
     */
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getDescription() {
        return description;
    }

    public String getWebsite() {
        return website;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    public List<String> getLoadBefore() {
        return loadBefore;
    }

    public String getFullName() {
        return name + " v" + version;
    }
}
