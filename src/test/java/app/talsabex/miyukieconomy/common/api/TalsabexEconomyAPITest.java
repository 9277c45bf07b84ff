/*
 * Compiles a probe plugin from source strings at test time and packs it into a jar that depends on
 * TalsabexEconomy. The server then starts with only Vault and UltimateChat as the other plugins.
 * The console command apiprobe runs Probe.run, which calls the API in a fixed order on one
 * player's yen balance and returns one line per step; the awaited lines trace that sequence. Probe
 * also subscribes as a TransactionEvent handler that cancels any change of exactly 7. It stays
 * subscribed, so a later Vault withdrawal of 7 is refused as well.
 */
package app.talsabex.miyukieconomy.common.api;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 30, and job 29 with UltimateChat alone: a small plugin depending on TalsabexEconomy uses the
 * API from the bootstrap, with a TransactionEvent listener that cancels changes of 7.
 */
class TalsabexEconomyAPITest {

    /**
     * ProbePlugin registers apiprobe by reflectively reading the plugin manager's commandMap
     * field. When the command runs, it loads Probe through a URLClassLoader over its own jar whose
     * parent is TalsabexEconomy's class loader, which lets Probe link against the bootstrap and
     * API classes. Each element of the list returned by run is sent to the sender prefixed with
     * "probe ". The first argument, args[0], must be a player name.
     */
    private static final String PLUGIN = """
            package probe;
            public class ProbePlugin extends org.bukkit.plugin.java.JavaPlugin {
                public void onEnable() {
                    try {
                        var field = org.bukkit.Bukkit.getPluginManager().getClass().getDeclaredField("commandMap");
                        field.setAccessible(true);
                        ((org.bukkit.command.CommandMap) field.get(org.bukkit.Bukkit.getPluginManager())).register("probe", new org.bukkit.command.Command("apiprobe") {
                            public boolean execute(org.bukkit.command.CommandSender sender, String label, String[] args) {
                                // Bukkit lets a dependent plugin see TalsabexEconomy's classes; a child loader does that here.
                                var economy = org.bukkit.Bukkit.getPluginManager().getPlugin("TalsabexEconomy");
                                try {
                                    var loader = new java.net.URLClassLoader(new java.net.URL[] {ProbePlugin.class.getProtectionDomain().getCodeSource().getLocation()}, economy.getClass().getClassLoader());
                                    for (Object line : (java.util.List<?>) loader.loadClass("probe.Probe").getMethod("run", Object.class, String.class).invoke(null, economy, args[0])) {
                                        sender.sendMessage("probe " + line);
                                    }
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                return true;
                            }
                        });
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            """;

    /**
     * References.Strong makes the bus hold each Probe itself, since nothing else keeps a reference
     * to it. veto compares with compareTo, so 7, 7.0 and 7.00 are all cancelled. Every call to run
     * subscribes another Probe. run casts the plugin object to the bootstrap type, then gets the
     * Vault Economy from Bukkit's services manager for the currency names.
     */
    private static final String PROBE = """
            package probe;
            import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomyBootstrap;
            import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
            import app.talsabex.miyukieconomy.common.util.bus.EventBus;
            import app.talsabex.miyukilibs.libs.mbassy.listener.*;
            import java.math.BigDecimal;
            import java.util.*;
            @Listener(references = References.Strong)
            public class Probe {
                @Handler
                public void veto(TransactionEvent event) {
                    event.setCanceled(event.getTransaction().getAmount().compareTo(BigDecimal.valueOf(7)) == 0);
                }
                public static List<String> run(Object bootstrap, String name) {
                    var api = ((BukkitTalsabexEconomyBootstrap) bootstrap).getTalsabexEconomy().getTalsabexEconomyAPI();
                    EventBus.getBus().subscribe(new Probe());
                    var user = api.getUser(name);
                    var yen = api.getCurrency("YEN");
                    var vault = org.bukkit.Bukkit.getServicesManager().load(net.milkbowl.vault.economy.Economy.class);
                    return List.of(
                            "set " + api.setBalance(user, yen, new BigDecimal("10.999")) + " " + api.getBalance(user, yen),
                            "remove " + api.removeBalance(user, yen, new BigDecimal("500"), "fine") + " " + api.getBalance(user, yen),
                            "set " + api.setBalance(user, yen, new BigDecimal("-5"), "reset") + " " + api.getBalance(user, yen),
                            "add " + api.addBalance(user, yen, new BigDecimal("20.005"), "gift") + " " + api.getBalance(user, yen),
                            "remove " + api.removeBalance(user, yen, new BigDecimal("1.5")) + " " + api.getBalance(user, yen),
                            "vetoed " + api.addBalance(user, yen, new BigDecimal("7"), "gift") + " " + api.removeBalance(user, yen, new BigDecimal("7"))
                                    + " " + api.setBalance(user, yen, new BigDecimal("7")) + " " + api.getBalance(user, yen),
                            "has " + api.hasBalance(user, yen, new BigDecimal("18.5")) + " " + api.hasBalance(user, yen, new BigDecimal("18.51")),
                            "names " + vault.currencyNameSingular() + " " + vault.currencyNamePlural());
                }
            }
            """;

    @Test
    void anotherPluginChangesBalancesThroughTheApiAndItsListenerCancelsChanges() throws Exception {
        final Path dir = StandInServer.folder("api");
        writeProbePlugin(dir);
        final Path data = Files.createDirectories(dir.resolve("plugins/TalsabexEconomy"));
        Files.writeString(data.resolve("global-settings.yml"),
                Files.readString(Path.of("../src/main/resources/en-us/global-settings.yml")).replace("interval: 900", "interval: 1"));
        try (StandInServer server = StandInServer.start(dir, "--plugins", "Vault,UltimateChat")) {
            server.join("Steve");
            // Traced steps: 10.999 is stored as 10.99, so the extra digit is cut rather than
            // rounded. Removing 500 succeeds and leaves 0, setting -5 succeeds and still gives 0,
            // and adding 20.005 gives 20.00. Removing 1.5 leaves 18.50. The three changes of 7 are
            // cancelled and return false, leaving 18.50. hasBalance is true for 18.5 and false for
            // 18.51.
            server.expect("console: apiprobe Steve", "^\\[console\\] probe set true 10.99$");
            server.await("^\\[console\\] probe remove true 0$");
            server.await("^\\[console\\] probe set true 0$");
            server.await("^\\[console\\] probe add true 20.00$");
            server.await("^\\[console\\] probe remove true 18.50$");
            server.await("^\\[console\\] probe vetoed false false false 18.50$");
            server.await("^\\[console\\] probe has true false$");
            server.await("^\\[console\\] probe names yen yens$");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 18.50 yens$");
            // The listener stays subscribed: Vault's withdraw of 7 is refused too.
            server.expect("vault withdraw Steve 7", "^\\[vault\\] withdraw Steve 7: type=FAILURE");
            // Vault reports the same balance as a double, so it prints 18.5.
            server.expect("vault balance Steve", "^\\[vault\\] balance Steve = 18.5$");

            // Two ranking passes, so that one began after Steve's account was saved.
            server.await("Ranking updated");
            server.await("Ranking updated");
            // UltimateChat's tag is keyed with braces around the name, and its value is coloured
            // gold and shows Steve's rank 1.
            server.expect("chat Steve hi", "^\\[chat UltimateChat channel\\] tags: \\{\\{miyukieconomy_yen\\}=<gold>\\[#1\\]</gold>\\}$");
        }
    }

    /**
     * Compiles both sources with the system Java compiler against the test class path, using
     * Surefire's property when set and otherwise java.class.path, so Bukkit, Vault and the
     * plugin's classes resolve. The call must return true. The jar gets plugin.yml first, then
     * every compiled file, with entry names relative to the output folder and backslashes turned
     * into '/'.
     */
    private static void writeProbePlugin(Path dir) throws Exception {
        final Path classes = Files.createDirectories(dir.resolve("probe-classes"));
        final List<JavaFileObject> sources = List.of(source("ProbePlugin", PLUGIN), source("Probe", PROBE));
        final String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        assertTrue(ToolProvider.getSystemJavaCompiler().getTask(null, null, null,
                List.of("-d", classes.toString(), "-classpath", classPath), null, sources).call());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/ApiProbe.jar"))); Stream<Path> files = Files.walk(classes)) {
            out.putNextEntry(new JarEntry("plugin.yml"));
            out.write("name: ApiProbe\nversion: 1.0.0\nmain: probe.ProbePlugin\ndepend: [TalsabexEconomy]\n".getBytes());
            // The method reference is cast to Iterable so that the stream's iterator can drive a
            // for-each loop.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
            }
        }
    }

    private static JavaFileObject source(String name, String code) {
        // The URI path ends in the class name plus .java, which lets javac accept a public class
        // from this in-memory source. getCharContent returns the text block unchanged.
        return new SimpleJavaFileObject(URI.create("string:///probe/" + name + ".java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
    }
}
