// The stand-in Bukkit server (see the README): loads the stand-in plugins and every plugin jar in
// plugins/, then runs the lines typed on standard input on its main thread, 20 ticks a second.
//
//   java -jar bukkit-server.jar [--dir <folder>] [--plugins Vault,PlaceholderAPI,...|none] [--proxy <port> --name <server>]
//
// Working directory: the server folder is the process's working directory, as for a real server,
// so relative paths (plugins/<name> data folders, world/) mean the same to the server and to the
// plugins. --dir defaults to "."; given another folder, the server starts itself again (same java,
// class path and -D options) with that folder as the working directory, and passes on its input,
// output and exit code.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.StandInPlugins;

public final class BukkitServer {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final Pattern PLAYER_LINE = Pattern.compile("^([A-Za-z0-9_]{1,16}):\\s?(.*)$");
    private static final List<String> STAND_IN_LINES = List.of("vault", "papi", "chat", "shop", "holograms", "npcs");
    private static final Object END_OF_INPUT = new Object();

    private final CraftServer server;
    private final BlockingQueue<Object> input = new LinkedBlockingQueue<>();
    private long tick;
    private long sleepUntil;
    private boolean running = true;

    private BukkitServer(CraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        String dir = ".";
        List<String> standIns = StandInPlugins.DEFAULT;
        Integer proxyPort = null;
        String serverName = "server";
        List<String> passOn = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String option = args[i];
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null && List.of("--dir", "--plugins", "--proxy", "--name").contains(option)) {
                usage("missing value for " + option);
            }
            switch (option) {
                case "--dir" -> dir = args[++i];
                case "--plugins" -> {
                    String list = args[++i].strip();
                    standIns = list.isEmpty() || list.equalsIgnoreCase("none") ? List.of()
                            : Arrays.stream(list.split(",")).map(String::strip).filter(name -> !name.isEmpty()).toList();
                }
                case "--proxy" -> proxyPort = Integer.parseInt(args[++i]);
                case "--name" -> serverName = args[++i];
                default -> usage("unknown option " + option);
            }
            if (!option.equals("--dir")) {
                passOn.add(option);
                passOn.add(args[i]);
            }
        }

        File folder = new File(dir).getCanonicalFile();
        if (!folder.equals(new File(".").getCanonicalFile())) {
            System.exit(relaunch(folder, passOn));
        }

        Out.install();
        Logger logger = setUpLogging();
        CraftServer craftServer = new CraftServer(logger);
        Bukkit.setServer(craftServer);
        BukkitServer host = new BukkitServer(craftServer);
        if (proxyPort != null) {
            craftServer.setProxy(ProxyLink.connect(logger, proxyPort, serverName,
                    (channel, data) -> craftServer.post(() -> craftServer.deliverProxyMessage(channel, data))));
        }
        host.loadPlugins(standIns);
        host.run();
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: java -jar bukkit-server.jar [--dir <folder>] [--plugins Vault,PlaceholderAPI,...|none] [--proxy <port> --name <server>]");
        System.exit(2);
    }

    /** Starts this server again in the given folder and waits for it. */
    private static int relaunch(File folder, List<String> args) throws IOException, InterruptedException {
        folder.mkdirs();
        List<String> command = new ArrayList<>();
        command.add(ProcessHandle.current().info().command().orElse("java"));
        for (String jvmArg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (jvmArg.startsWith("-D") || jvmArg.startsWith("-X")) {
                command.add(jvmArg);
            }
        }
        command.add("-cp");
        StringBuilder classPath = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (classPath.length() > 0) {
                classPath.append(File.pathSeparator);
            }
            classPath.append(new File(entry).getAbsolutePath());
        }
        command.add(classPath.toString());
        command.add(BukkitServer.class.getName());
        command.addAll(args);
        Process process = new ProcessBuilder(command).directory(folder).inheritIO().start();
        return process.waitFor();
    }

    private static Logger setUpLogging() {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ServerLogHandler handler = new ServerLogHandler();
        handler.setLevel(Level.INFO);
        root.addHandler(handler);
        root.setLevel(Level.INFO);
        return Logger.getLogger("Minecraft");
    }

    // ---- plugins ----

    private void loadPlugins(List<String> standInNames) {
        Logger logger = server.getLogger();
        List<JavaPlugin> loaded = new ArrayList<>();
        Map<String, JavaPlugin> standIns = StandInPlugins.create(standInNames);
        for (Map.Entry<String, JavaPlugin> entry : standIns.entrySet()) {
            JavaPlugin plugin = entry.getValue();
            PluginDescriptionFile description = new PluginDescriptionFile(entry.getKey(), "1.0.0-standin", plugin.getClass().getName());
            plugin.init(server, description, new File("plugins", description.getName()), null, plugin.getClass().getClassLoader());
            server.getPluginManager().addPlugin(plugin);
            loaded.add(plugin);
        }

        File pluginsFolder = new File("plugins");
        pluginsFolder.mkdirs();
        Map<String, File> jars = new LinkedHashMap<>();
        Map<String, PluginDescriptionFile> descriptions = new LinkedHashMap<>();
        File[] files = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    PluginDescriptionFile description = readDescription(file);
                    if (standIns.containsKey(description.getName()) || descriptions.containsKey(description.getName())) {
                        logger.severe("Ambiguous plugin name `" + description.getName() + "' for file `" + file.getPath() + "'");
                        continue;
                    }
                    descriptions.put(description.getName(), description);
                    server.permissionDefaults.putAll(description.getPermissionDefaults());
                    jars.put(description.getName(), file);
                } catch (InvalidDescriptionException | IOException ex) {
                    logger.log(Level.SEVERE, "Could not load '" + file.getPath() + "' in folder '" + pluginsFolder.getPath() + "'", ex);
                }
            }
        }

        // Dependencies (depend, softdepend) load first; a plugin whose hard dependency is missing is not loaded.
        List<String> pending = new ArrayList<>(descriptions.keySet());
        while (!pending.isEmpty()) {
            String next = null;
            for (String name : pending) {
                PluginDescriptionFile description = descriptions.get(name);
                boolean waits = false;
                // Only depend and softdepend decide the order here; the loadbefore list from
                // plugin.yml is not read, unlike Bukkit, which also orders plugins by it.
                for (String dependency : concat(description.getDepend(), description.getSoftDepend())) {
                    waits |= pending.contains(dependency) && !dependency.equals(name);
                }
                if (!waits) {
                    next = name;
                    break;
                }
            }
            // When every pending plugin still waits on another, the first one in jar file-name
            // order is taken anyway, and the hard-dependency check below may then reject it.
            // Bukkit instead first retries with soft dependencies ignored, and reports the
            // remaining plugins as a circular dependency.
            if (next == null) {
                next = pending.get(0);
            }
            pending.remove(next);
            PluginDescriptionFile description = descriptions.get(next);
            List<String> missing = new ArrayList<>();
            for (String dependency : description.getDepend()) {
                if (server.getPluginManager().getPlugin(dependency) == null) {
                    missing.add(dependency);
                }
            }
            File file = jars.get(next);
            if (!missing.isEmpty()) {
                logger.severe("Could not load '" + file.getPath() + "' in folder '" + pluginsFolder.getPath() + "': Unknown/missing dependency plugins: "
                        + missing + ". Please download and install these plugins to run '" + next + "'.");
                continue;
            }
            try {
                JavaPlugin plugin = createPlugin(file, description);
                server.getPluginManager().addPlugin(plugin);
                loaded.add(plugin);
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Could not load '" + file.getPath() + "' in folder '" + pluginsFolder.getPath() + "'", ex);
            }
        }

        for (JavaPlugin plugin : loaded) {
            try {
                plugin.getLogger().info("Loading " + plugin.getDescription().getFullName());
                plugin.onLoad();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, ex.getMessage() + " initializing " + plugin.getDescription().getFullName() + " (Is it up to date?)", ex);
            }
        }
        // Every plugin is enabled in one pass here, whatever plugin.yml's load setting says;
        // Bukkit enables STARTUP plugins before the worlds load and POSTWORLD plugins after them.
        for (JavaPlugin plugin : loaded) {
            server.getPluginManager().enablePlugin(plugin);
        }
        StandInPlugins.afterEnable(standIns.keySet());
    }

    private static List<String> concat(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    private static PluginDescriptionFile readDescription(File file) throws IOException, InvalidDescriptionException {
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry("plugin.yml");
            if (entry == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml");
            }
            try (InputStream stream = jar.getInputStream(entry)) {
                return new PluginDescriptionFile(stream);
            }
        }
    }

    private JavaPlugin createPlugin(File file, PluginDescriptionFile description) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(description.getName(), file.toURI().toURL(), BukkitServer.class.getClassLoader());
        Class<?> main = Class.forName(description.getMain(), true, loader);
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new IllegalArgumentException("main class `" + description.getMain() + "' does not extend JavaPlugin");
        }
        Constructor<?> constructor = main.getDeclaredConstructor();
        constructor.setAccessible(true);
        JavaPlugin plugin = (JavaPlugin) constructor.newInstance();
        plugin.init(server, description, new File(file.getParentFile(), description.getName()), file, loader);
        return plugin;
    }

    // ---- main thread ----

    private void run() throws InterruptedException {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (IOException ex) {
                server.getLogger().log(Level.WARNING, "Could not read standard input", ex);
            }
            input.add(END_OF_INPUT);
        }, "Server console reader");
        reader.setDaemon(true);
        reader.start();

        Out.line("[server] ready");
        long nextTick = System.nanoTime();
        while (running) {
            tick++;
            server.runPosted();
            while (running && tick >= sleepUntil) {
                Object next = input.poll();
                if (next == null) {
                    break;
                }
                if (next == END_OF_INPUT) {
                    running = false;
                    break;
                }
                handleLine((String) next);
            }
            if (!running) {
                break;
            }
            server.getScheduler().heartbeat(tick);
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                TimeUnit.NANOSECONDS.sleep(wait);
            } else if (wait < -TICK_NANOS * 20) {
                nextTick = System.nanoTime();
            }
        }
        stop();
    }

    private void stop() {
        server.getPluginManager().disablePlugins();
        server.getScheduler().shutdown();
        Out.line("[server] stopped");
        System.exit(0);
    }

    private void handleLine(String raw) {
        String line = raw.replace("\r", "").stripLeading();
        if (line.isBlank() || line.startsWith("#")) {
            return;
        }
        String[] words = line.strip().split("\\s+");
        String first = words[0].toLowerCase(Locale.ROOT);
        try {
            switch (first) {
                case "join" -> {
                    if (words.length < 2) {
                        Out.line("[server] usage: join <player> [locale]");
                    } else {
                        server.join(words[1], words.length > 2 ? words[2] : "en_us");
                    }
                }
                case "quit" -> {
                    if (words.length < 2) {
                        Out.line("[server] usage: quit <player>");
                    } else {
                        server.quit(words[1]);
                    }
                }
                case "op" -> {
                    if (words.length < 2) {
                        Out.line("[server] usage: op <player>");
                    } else {
                        server.setOp(words[1], true);
                    }
                }
                case "tab" -> tab(line.substring(3).stripLeading());
                case "sleep" -> sleepUntil = tick + (words.length > 1 ? Long.parseLong(words[1]) : 1);
                case "stop" -> running = false;
                default -> {
                    if (first.startsWith("console:")) {
                        String command = line.substring(line.indexOf(':') + 1).strip();
                        runCommand(server.getConsoleSender(), command.startsWith("/") ? command.substring(1) : command);
                    } else if (line.startsWith("/")) {
                        runCommand(server.getConsoleSender(), line.substring(1).stripTrailing());
                    } else if (STAND_IN_LINES.contains(first)) {
                        StandInPlugins.handle(line.strip(), Out.stream());
                    } else {
                        Matcher matcher = PLAYER_LINE.matcher(line.stripTrailing());
                        if (!matcher.matches()) {
                            Out.line("[server] unknown input: " + line.strip());
                            return;
                        }
                        CraftPlayer player = onlinePlayer(matcher.group(1));
                        if (player != null) {
                            String command = matcher.group(2).strip();
                            runCommand(player, command.startsWith("/") ? command.substring(1) : command);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Could not run input line: " + line.strip(), ex);
        }
    }

    private CraftPlayer onlinePlayer(String name) {
        CraftPlayer player = (CraftPlayer) server.getPlayerExact(name);
        if (player == null) {
            Out.line("[server] " + name + " is not online");
        }
        return player;
    }

    private void runCommand(CommandSender sender, String commandLine) {
        try {
            server.dispatchCommand(sender, commandLine);
        } catch (CommandException ex) {
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            server.getLogger().log(Level.SEVERE, null, ex);
        }
    }

    /** "tab <player>: <partial line>": Paper's AsyncTabCompleteEvent first (off the main thread), then the command's own completion. */
    private void tab(String rest) throws InterruptedException {
        int colon = rest.indexOf(':');
        if (colon < 1) {
            Out.line("[server] usage: tab <player>: <partial line>");
            return;
        }
        CraftPlayer player = onlinePlayer(rest.substring(0, colon).strip());
        if (player == null) {
            return;
        }
        String partial = rest.substring(colon + 1);
        partial = partial.startsWith(" ") ? partial.substring(1) : partial;
        String buffer = partial.startsWith("/") ? partial : "/" + partial;

        AsyncTabCompleteEvent event = new AsyncTabCompleteEvent(player, buffer, true, player.getLocation());
        FutureTask<Void> fire = new FutureTask<>(() -> server.getPluginManager().callEvent(event), null);
        Thread thread = new Thread(fire, "Tab completion");
        thread.start();
        try {
            fire.get(10, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException ex) {
            server.getLogger().log(Level.SEVERE, "Tab completion failed for " + buffer, ex);
            return;
        }
        List<String> completions;
        if (event.isCancelled()) {
            completions = List.of();
        } else if (event.isHandled()) {
            completions = event.getCompletions();
        } else {
            completions = server.getCommandMap().tabComplete(player, buffer.substring(1));
        }
        Out.line("[tab]" + (completions == null || completions.isEmpty() ? "" : " " + String.join(", ", completions)));
    }
}
