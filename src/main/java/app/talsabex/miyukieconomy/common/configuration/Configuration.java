/*
 * Loads a YAML file into a Configurate node tree that keeps comments, and saves it back in block
 * style with two-space indent. The constructor first copies an optional classpath resource to the
 * path when the file is absent. It then builds the loader and loads, so root is set before any
 * getter runs. reload and save both act on the single root field. Configurate errors are rethrown
 * as the plugin's unchecked load or save exceptions, with the path in the message.
 */
package app.talsabex.miyukieconomy.common.configuration;

import app.talsabex.miyukieconomy.common.configuration.exception.ConfigurationLoadException;
import app.talsabex.miyukieconomy.common.configuration.exception.ConfigurationSaveException;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.configurate.ConfigurateException;
import app.talsabex.miyukilibs.libs.configurate.yaml.NodeStyle;
import app.talsabex.miyukilibs.libs.configurate.yaml.YamlConfigurationLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * A YAML file on disk. When it is missing and a bundled resource is named, the resource is copied
 * there first.
 */
public class Configuration {

    @NotNull
    private final Path path;

    @NotNull
    private final YamlConfigurationLoader loader;

    @NotNull
    private CommentedConfigurationNode root;

    public Configuration(@NotNull String file) {
        this(file, null);
    }

    public Configuration(@NotNull String file, @Nullable String defaultResource) {
        this.path = Paths.get(file);
        // The default is written only when no file exists, so an existing file is left as it is.
        if (defaultResource != null && !Files.exists(this.path)) {
            this.writeDefault(defaultResource);
        }
        this.loader = YamlConfigurationLoader.builder()
                .path(this.path)
                .nodeStyle(NodeStyle.BLOCK)
                .indent(2)
                .build();
        this.root = this.load();
    }

    /**
     * The loaded tree; replaced by {@link #reload()}.
     */
    @NotNull
    public CommentedConfigurationNode getRoot() {
        return this.root;
    }

    /**
     * Reads the file again.
     */
    public void reload() {
        // Swaps in a new tree; nodes a caller took earlier from getRoot stay attached to the old
        // tree, so changes to them are not saved.
        this.root = this.load();
    }

    /**
     * Writes the current tree to the file.
     */
    public void save() {
        try {
            // Saves root as it is now, including any changes made through nodes from getRoot.
            this.loader.save(this.root);
        } catch (ConfigurateException exception) {
            throw new ConfigurationSaveException("Failed to save configuration " + this.path, exception);
        }
    }

    private CommentedConfigurationNode load() {
        try {
            return this.loader.load();
        } catch (ConfigurateException exception) {
            throw new ConfigurationLoadException("Failed to load configuration " + this.path, exception);
        }
    }

    private void writeDefault(@NotNull String resource) {
        try (InputStream input = Configuration.class.getClassLoader().getResourceAsStream(resource)) {
            // The exception thrown here is unchecked, so it is not caught by the IOException catch
            // below. The IOException built here serves only as its cause.
            if (input == null) {
                throw new ConfigurationLoadException("Bundled resource " + resource + " not found",
                        new IOException("Missing resource " + resource));
            }
            // toAbsolutePath is needed because a bare name such as config.yml has a null parent.
            // Made absolute, its parent is the working directory, which is created if missing.
            Path parent = this.path.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Files.copy without options throws if the file appeared in the meantime, and that
            // error is reported as a ConfigurationLoadException.
            Files.copy(input, this.path);
        } catch (IOException exception) {
            throw new ConfigurationLoadException("Failed to write default configuration " + this.path, exception);
        }
    }
}
