package app.talsabex.miyukieconomy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Runs the stand-in Bukkit server (stubs/server) as its own process with the packaged plugin jar in
 * plugins/, the way a server owner starts it, and reads what it prints.
 */
public final class StandInServer implements AutoCloseable {

    /**
     * Libraries are downloaded once for every test server: each server's plugins/TalsabexLibraries
     * links to this folder.
     */
    private static final Path LIBRARIES = Paths.get("target", "TalsabexLibraries").toAbsolutePath();
    private static final long WAIT_SECONDS = 180;

    private final Process process;
    private final PrintWriter input;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private int read;

    private StandInServer(Process process) {
        this.process = process;
        this.input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    System.out.println("  | " + line);
                    synchronized (output) {
                        output.add(line);
                        output.notifyAll();
                    }
                }
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A new server folder under target/servers with the plugin jar in plugins/.
     */
    public static Path folder(String name) throws IOException {
        final Path dir = Paths.get("target", "servers", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                walk.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        final Path plugins = Files.createDirectories(dir.resolve("plugins"));
        Files.createDirectories(LIBRARIES);
        Files.copy(Paths.get(System.getProperty("plugin.jar")), plugins.resolve("TalsabexEconomy.jar"), StandardCopyOption.REPLACE_EXISTING);
        Files.createSymbolicLink(plugins.resolve("TalsabexLibraries"), LIBRARIES);
        return dir;
    }

    /**
     * Starts the server in the folder with the given command-line options and waits until it is ready.
     */
    public static StandInServer start(Path dir, String... options) throws IOException {
        final List<String> command = new ArrayList<>(List.of("java", "-jar", Paths.get(System.getProperty("server.jar")).toAbsolutePath().toString()));
        command.addAll(List.of(options));
        final Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        final StandInServer server = new StandInServer(process);
        server.await("\\[server\\] ready");
        return server;
    }

    /**
     * Starts the stand-in proxy (stubs/bungee) in the folder on the loopback port and waits until it is ready.
     */
    public static StandInServer proxy(Path dir, int port) throws IOException {
        final Process process = new ProcessBuilder("java", "-jar", Paths.get(System.getProperty("proxy.jar")).toAbsolutePath().toString(),
                "--port", String.valueOf(port)).directory(dir.toFile()).redirectErrorStream(true).start();
        final StandInServer proxy = new StandInServer(process);
        proxy.await("\\[proxy\\] ready");
        return proxy;
    }

    /**
     * Types one line on the server's console input.
     */
    public StandInServer send(String line) {
        input.println(line);
        return this;
    }

    /**
     * Waits for the next line that matches (from the last line matched on), and returns it.
     */
    public String await(String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        synchronized (output) {
            while (true) {
                for (; read < output.size(); read++) {
                    if (pattern.matcher(output.get(read)).find()) {
                        return output.get(read++);
                    }
                }
                final long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
                if (left <= 0 || (!process.isAlive() && read >= output.size())) {
                    throw new AssertionError("No line matched " + regex + " in:\n" + String.join("\n", output));
                }
                try {
                    output.wait(Math.min(left, 500));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(exception);
                }
            }
        }
    }

    /**
     * The player joins (with an optional client locale) and this waits until the plugin has loaded
     * their account, asking their own balance until the loading error no longer answers.
     */
    public StandInServer join(String player, String... locale) {
        send("join " + player + (locale.length > 0 ? " " + locale[0] : ""));
        for (int tries = 0; tries < 200; tries++) {
            final String line = expect(player + ": /yen", "^\\[" + player + "\\] (?!.* joined the game)");
            if (!line.contains("could not be loaded") && !line.contains("carregar seus dados")) {
                return this;
            }
            send("sleep 5");
        }
        throw new AssertionError(player + " was never loaded");
    }

    /**
     * Sends the line and waits for the next line that matches.
     */
    public String expect(String line, String regex) {
        return send(line).await(regex);
    }

    /**
     * Every line printed so far.
     */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    @Override
    public void close() throws InterruptedException {
        if (process.isAlive()) {
            send("stop");
            if (!process.waitFor(WAIT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
