// Entry point of the third-party plugin stand-ins for the stand-in Bukkit server: creates the plugin
// objects, fires their enable events, and runs the host's vault/papi/chat/shop/holograms/npcs lines
// as those plugins (or plugins using them) would call the economy plugin.
package standin.plugins;

import br.net.fabiozumbi12.UltimateChat.Bukkit.API.SendChannelMessageEvent;

import com.nickuc.chat.api.events.PrivateMessageEvent;
import com.nickuc.chat.api.events.PublicMessageEvent;

import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.clip.placeholderapi.PlaceholderAPI;
import me.filoghost.holographicdisplays.api.HolographicDisplaysAPI;
import me.filoghost.holographicdisplays.api.Position;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.brcdev.shopgui.event.ShopGUIPlusPostEnableEvent;
import net.brcdev.shopgui.provider.economy.EconomyProvider;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.Trait;
import net.citizensnpcs.trait.SkinTrait;
import net.md_5.bungee.api.chat.BaseComponent;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugins {

    /** All stand-in plugin names, in this order. */
    public static final List<String> ALL = List.of("Vault", "PlaceholderAPI", "ShopGUIPlus", "NChat", "UltimateChat", "DecentHolograms", "HolographicDisplays", "Citizens");
    /** Present by default: all but UltimateChat and HolographicDisplays. */
    public static final List<String> DEFAULT = List.of("Vault", "PlaceholderAPI", "ShopGUIPlus", "NChat", "DecentHolograms", "Citizens");

    private StandInPlugins() {
    }

    /** One new stand-in plugin object per name, in the given order; names match {@link #ALL} ignoring case. */
    public static Map<String, JavaPlugin> create(Collection<String> names) {
        final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
        for (String name : names) {
            // Every name gets its own StandInPlugin, which has no code of its own, unlike the real
            // plugins. The key takes the spelling in ALL because present() asks for those exact
            // spellings: "vault" is stored as "Vault". An unknown name throws
            // IllegalArgumentException before anything is returned.
            plugins.put(canonicalName(name), new StandInPlugin());
        }
        return plugins;
    }

    /** Fires ShopGUIPlusPostEnableEvent and CitizensEnableEvent when those plugins are present. */
    public static void afterEnable(Collection<String> presentNames) {
        final List<String> present = presentNames.stream().map(StandInPlugins::canonicalName).toList();
        if (present.contains("ShopGUIPlus")) {
            Bukkit.getPluginManager().callEvent(new ShopGUIPlusPostEnableEvent());
        }
        if (present.contains("Citizens")) {
            Bukkit.getPluginManager().callEvent(new CitizensEnableEvent());
        }
    }

    /** Runs one line of the forms vault/papi/chat/shop/holograms/npcs; false if it is none of these. */
    public static boolean handle(String line, PrintStream out) {
        final String[] parts = line.strip().split("\\s+", 2);
        final String command = parts[0].toLowerCase(Locale.ROOT);
        final String rest = parts.length > 1 ? parts[1].strip() : "";
        try {
            switch (command) {
                case "vault" -> vault(rest, out);
                case "papi" -> papi(rest, out);
                case "chat" -> chat(rest, out);
                case "shop" -> shop(rest, out);
                case "holograms" -> holograms(out);
                case "npcs" -> npcs(out);
                default -> {
                    return false;
                }
            }
        } catch (RuntimeException e) {
            out.println("[" + command + "] error: " + e);
        }
        return true;
    }

    private static String canonicalName(String name) {
        return ALL.stream()
                .filter(known -> known.equalsIgnoreCase(name.strip()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown stand-in plugin: " + name + " (known: " + ALL + ")"));
    }

    private static boolean present(String pluginName) {
        return Bukkit.getPluginManager().getPlugin(pluginName) != null;
    }

    @SuppressWarnings("deprecation")
    private static void vault(String rest, PrintStream out) {
        final String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        final String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        final boolean needsAmount = action.equals("has") || action.equals("deposit") || action.equals("withdraw");
        if (!List.of("balance", "has", "deposit", "withdraw", "create", "format").contains(action)
                || args.length < (needsAmount ? 3 : 2)) {
            out.println("[vault] usage: vault <balance|has|deposit|withdraw|create|format> <player> [amount]");
            return;
        }
        final RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            out.println("[vault] no Economy service is registered");
            return;
        }
        final Economy economy = registration.getProvider();
        if (action.equals("format")) {
            final double amount = Double.parseDouble(args[1]);
            out.println("[vault] format " + args[1] + " = " + economy.format(amount));
            return;
        }
        final String name = args[1];
        final OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        switch (action) {
            case "balance" -> out.println("[vault] balance " + name + " = " + economy.getBalance(player));
            case "create" -> out.println("[vault] create " + name + " = " + economy.createPlayerAccount(player));
            default -> {
                final double amount = Double.parseDouble(args[2]);
                if (action.equals("has")) {
                    out.println("[vault] has " + name + " " + args[2] + " = " + economy.has(player, amount));
                    return;
                }
                final EconomyResponse response = action.equals("deposit")
                        ? economy.depositPlayer(player, amount)
                        : economy.withdrawPlayer(player, amount);
                out.println("[vault] " + action + " " + name + " " + args[2] + ": type=" + response.type
                        + " amount=" + response.amount + " balance=" + response.balance
                        + " error=" + response.errorMessage);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void papi(String rest, PrintStream out) {
        final String[] args = rest.split("\\s+", 2);
        if (args.length < 2) {
            out.println("[papi] usage: papi <player> <text>");
            return;
        }
        if (!present("PlaceholderAPI")) {
            out.println("[papi] PlaceholderAPI is not present");
            return;
        }
        final Player online = Bukkit.getPlayer(args[0]);
        final OfflinePlayer player = online != null ? online : Bukkit.getOfflinePlayer(args[0]);
        out.println("[papi] " + PlaceholderAPI.setPlaceholders(player, args[1]));
    }

    private static void chat(String rest, PrintStream out) {
        final String[] args = rest.split("\\s+", 2);
        if (args.length < 2) {
            out.println("[chat] usage: chat <player> <message>");
            return;
        }
        final Player player = Bukkit.getPlayer(args[0]);
        if (player == null) {
            out.println("[chat] " + args[0] + " is not online");
            return;
        }
        final String message = args[1];
        boolean fired = false;
        if (present("NChat")) {
            fired = true;
            final PublicMessageEvent publicEvent = new PublicMessageEvent(player, message);
            Bukkit.getPluginManager().callEvent(publicEvent);
            out.println("[chat NChat public] tags: " + plainText(publicEvent.getTags()));

            // The private message goes to another online player, or to the sender alone online.
            Player receiver = player;
            for (Player other : Bukkit.getOnlinePlayers()) {
                if (!other.getUniqueId().equals(player.getUniqueId())) {
                    receiver = other;
                    break;
                }
            }
            // Only the event is fired, so nothing reaches the receiver as it would with the real
            // plugin. When the sender is the only player online, the sender is also the receiver.
            final PrivateMessageEvent privateEvent = new PrivateMessageEvent(player, receiver, message);
            Bukkit.getPluginManager().callEvent(privateEvent);
            out.println("[chat NChat private] to " + receiver.getName()
                    + ", sender tags: " + plainText(privateEvent.getTags(PrivateMessageEvent.Type.SENDER))
                    + ", receiver tags: " + plainText(privateEvent.getTags(PrivateMessageEvent.Type.RECEIVER)));
        }
        if (present("UltimateChat")) {
            fired = true;
            final SendChannelMessageEvent channelEvent = new SendChannelMessageEvent(player, message);
            Bukkit.getPluginManager().callEvent(channelEvent);
            out.println("[chat UltimateChat channel] tags: " + channelEvent.getTags());
        }
        if (!fired) {
            out.println("[chat] no chat plugin is present");
        }
    }

    private static Map<String, String> plainText(Map<String, BaseComponent> tags) {
        final Map<String, String> plain = new LinkedHashMap<>();
        tags.forEach((name, value) -> plain.put(name, value == null ? null : value.toPlainText()));
        return plain;
    }

    private static void shop(String rest, PrintStream out) {
        final String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        final String action = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (!List.of("balance", "deposit", "withdraw").contains(action)
                || args.length < (action.equals("balance") ? 3 : 4)) {
            out.println("[shop] usage: shop <balance|deposit|withdraw> <currency> <player> [amount]");
            return;
        }
        if (!present("ShopGUIPlus")) {
            out.println("[shop] ShopGUIPlus is not present");
            return;
        }
        final EconomyProvider provider = ShopGuiPlusApi.getEconomyProvider(args[1]);
        if (provider == null) {
            out.println("[shop] no economy provider named " + args[1]);
            return;
        }
        final Player player = Bukkit.getPlayer(args[2]);
        if (player == null) {
            out.println("[shop] " + args[2] + " is not online");
            return;
        }
        if (action.equals("balance")) {
            out.println("[shop] balance " + args[1] + " " + player.getName() + " = " + provider.getBalance(player));
            return;
        }
        final double amount = Double.parseDouble(args[3]);
        if (action.equals("deposit")) {
            provider.deposit(player, amount);
        } else {
            provider.withdraw(player, amount);
        }
        out.println("[shop] " + action + " " + args[1] + " " + player.getName() + " " + args[3]
                + " -> balance " + provider.getBalance(player));
    }

    private static void holograms(PrintStream out) {
        final List<String> lines = new ArrayList<>();
        for (Hologram hologram : DHAPI.getHolograms()) {
            lines.add("[holograms] DecentHolograms " + hologram.getName() + " at " + describe(hologram.getLocation())
                    + " lines: " + hologram.getLines());
        }
        for (HolographicDisplaysAPI api : HolographicDisplaysAPI.getInstances()) {
            int index = 0;
            for (me.filoghost.holographicdisplays.api.hologram.Hologram hologram : api.getHolograms()) {
                lines.add("[holograms] HolographicDisplays " + api.getPluginName() + "#" + (++index)
                        + " at " + describe(hologram.getPosition()) + " lines: " + hologram.getLines().getTexts());
            }
        }
        if (lines.isEmpty()) {
            out.println("[holograms] none");
        }
        lines.forEach(out::println);
    }

    private static void npcs(PrintStream out) {
        boolean any = false;
        for (NPC npc : CitizensAPI.getNPCRegistry()) {
            any = true;
            String skin = null;
            for (Trait trait : npc.getTraits()) {
                if (trait instanceof SkinTrait skinTrait) {
                    skin = skinTrait.getSkinName();
                }
            }
            final Location location = npc.getStoredLocation();
            out.println("[npcs] #" + npc.getId() + " name='" + (npc.getName() == null ? "" : npc.getName().replace('\u00a7', '&')) + "'"
                    + " type=" + npc.getEntityType() + " uuid=" + npc.getUniqueId()
                    + " at " + (location == null ? "nowhere" : describe(location))
                    + (npc.isSpawned() ? " spawned" : " despawned")
                    + (npc.isProtected() ? " protected" : "")
                    + " skin=" + skin + " traits=" + npc.getTraits() + " data=" + npc.data().asMap());
        }
        if (!any) {
            out.println("[npcs] none");
        }
    }

    private static String describe(Position position) {
        return (position.getWorldName() == null ? "?" : position.getWorldName())
                + " " + position.getX() + " " + position.getY() + " " + position.getZ();
    }

    private static String describe(Location location) {
        return (location.getWorld() == null ? "?" : location.getWorld().getName())
                + " " + location.getX() + " " + location.getY() + " " + location.getZ();
    }
}
