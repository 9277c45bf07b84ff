// Stand-in for the maker's dependency downloader: the download / relocate / load steps of one jar.
package app.talsabex.miyukieconomy.libs.miyukidependencydownloader;

import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.dependency.Dependency;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.relocation.Relocation;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.repository.Repository;
import me.lucko.jarrelocator.JarRelocator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Loads one dependency: downloads {@code <path>/<artifact>-<version>.jar} unless present, relocates
 * it into {@code <path>/relocated/<artifact>-<version>-<rules hash>.jar} unless present, and adds the
 * relocated jar to the class loader.
 */
final class JarLoader {

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 30_000;

    private final Dependency dependency;
    private final Map<String, String> rules = new LinkedHashMap<>();
    private final List<Repository> repositories;
    private final Path folder;
    private final ClassLoader classLoader;

    JarLoader(Dependency dependency, List<Relocation> relocations, List<Repository> repositories,
              Path folder, ClassLoader classLoader) {
        this.dependency = dependency;
        // The dependency's own (more specific) rules first, then the batch's.
        final List<Relocation> all = new ArrayList<>(dependency.getRelocations());
        all.addAll(relocations);
        for (Relocation relocation : all) {
            rules.putIfAbsent(relocation.getFrom(), relocation.getTo());
        }
        this.repositories = repositories;
        this.folder = folder;
        this.classLoader = classLoader;
    }

    /** Returns true when the dependency is on the class loader; logs the cause and returns false otherwise. */
    boolean load() {
        try {
            final Path jar = download();
            final Path relocated = rules.isEmpty() ? jar : relocate(jar);
            addToClassLoader(relocated.toUri().toURL());
            return true;
        } catch (Exception | LinkageError exception) {
            DependencyDownloader.LOGGER.log(Level.SEVERE,
                    "Could not load " + dependency + ": " + exception, exception);
            return false;
        }
    }

    private Path download() throws IOException {
        Files.createDirectories(folder);
        final Path target = folder.resolve(dependency.getJarName());
        if (Files.isRegularFile(target)) {
            return target;
        }
        final StringBuilder problems = new StringBuilder();
        for (Repository repository : repositories) {
            final String url = repository.getUrl() + dependency.getJarPath();
            try {
                if (fetch(url, target)) {
                    return target;
                }
                problems.append(System.lineSeparator()).append("  ").append(url).append(": not found");
            } catch (IOException exception) {
                problems.append(System.lineSeparator()).append("  ").append(url).append(": ").append(exception);
            }
        }
        throw new IOException("no repository has " + dependency + problems);
    }

    /** Downloads url to target through a temporary file; false when the repository does not answer 200. */
    private boolean fetch(String url, Path target) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "dependency-downloader");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            final Path temp = partFile(target);
            try {
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
                }
                move(temp, target);
            } finally {
                Files.deleteIfExists(temp);
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private Path relocate(Path jar) throws IOException {
        final Path relocatedFolder = folder.resolve("relocated");
        Files.createDirectories(relocatedFolder);
        final Path target = relocatedFolder.resolve(dependency.getArtifactId() + '-' + dependency.getVersion()
                + '-' + rulesHash() + ".jar");
        if (Files.isRegularFile(target)) {
            return target;
        }
        final Path temp = partFile(target);
        try {
            new JarRelocator(jar.toFile(), temp.toFile(), rules).run();
            move(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
        return target;
    }

    private String rulesHash() {
        final StringBuilder text = new StringBuilder();
        rules.forEach((from, to) -> text.append(from).append("->").append(to).append(';'));
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A not yet existing file beside target, so a half-written jar never carries the real name. */
    private static Path partFile(Path target) {
        return target.resolveSibling(target.getFileName() + "." + UUID.randomUUID() + ".part");
    }

    private static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Uses a public addURL(URL) of the loader's class, else URLClassLoader's protected one. */
    private void addToClassLoader(URL url) throws ReflectiveOperationException {
        Method addUrl;
        try {
            addUrl = classLoader.getClass().getMethod("addURL", URL.class);
            addUrl.trySetAccessible();
        } catch (NoSuchMethodException exception) {
            if (!(classLoader instanceof URLClassLoader)) {
                throw new IllegalStateException("class loader " + classLoader.getClass().getName()
                        + " has no addURL(URL) method");
            }
            addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            addUrl.setAccessible(true);
        }
        addUrl.invoke(classLoader, url);
    }
}
