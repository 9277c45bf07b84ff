/*
 * Connects the platform-neutral economy commands to the server's command map. Each EconomyCommand
 * is wrapped in an anonymous platform Command. Its execute and tabComplete first turn the raw
 * CommandSender into a Sender through the factory, then hand off to the wrapped command. The first
 * name in getCommands() becomes the command label and the rest become aliases, and the command is
 * also kept in the inherited registeredCommands map under that label. The command map is resolved
 * once, when the class loads, so a missing field makes class loading fail with a RuntimeException.
 */
package app.talsabex.miyukieconomy.bukkit.commands;

import app.talsabex.miyukieconomy.bukkit.sender.BukkitSenderFactory;
import app.talsabex.miyukieconomy.common.plugin.command.CommandRegister;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

public class BukkitCommandRegister extends CommandRegister {
  /**
   * Shared by every instance and assigned once in the static block below.
   */
  private static final CommandMap COMMAND_MAP;

  // The command map is not exposed by the API, so it is read from the plugin manager via reflection.
  static {
    try {
      final Field commandMapField = Bukkit.getPluginManager().getClass().getDeclaredField("commandMap");
      commandMapField.setAccessible(true);
      COMMAND_MAP = (CommandMap) commandMapField.get(Bukkit.getPluginManager());
    } catch (final NoSuchFieldException | IllegalAccessException exception) {
      throw new RuntimeException("Failed to get command map", exception);
    }
  }

  @NotNull
  private final BukkitSenderFactory senderFactory;

  /**
   * Rejecting null here makes a missing factory fail at construction instead of on the first
   * command.
   */
  public BukkitCommandRegister(final @NotNull BukkitSenderFactory senderFactory) {
    if (senderFactory == null) {
      throw new NullPointerException("senderFactory is marked non-null but is null");
    }
    this.senderFactory = senderFactory;
  }

  @Override
  public void register(final @NotNull EconomyCommand command) {
    // getCommands() must hold at least one name, or get(0) throws; for ["money", "coins", "bal"]
    // the label is "money" and the aliases are ["coins", "bal"], while a single name gives an
    // empty alias list.
    final String mainCommand = command.getCommands().get(0);
    final List<String> aliases = command.getCommands().subList(1, command.getCommands().size());
    // The "miyukieconomy" fallback prefix also makes the command reachable as
    // miyukieconomy:<label>; description and usage are fixed strings.
    COMMAND_MAP.register("miyukieconomy", new Command(
        mainCommand,
        "A command of TalsabexEconomy",
        "",
        aliases
    ) {
      @Override
      public boolean execute(final @NotNull CommandSender dispatcher, final @NotNull String commandLabel, final @NotNull String[] args) {
        final Sender sender = senderFactory.create(dispatcher);
        // A dispatcher the factory cannot adapt comes back as null, and the command is then not
        // run.
        if (sender == null) {
          return false;
        }
        // Once a sender exists, execute reports success whatever the command does.
        command.perform(sender, args);
        return true;
      }

      @Override
      public @NotNull List<String> tabComplete(final @NotNull CommandSender dispatcher, final @NotNull String alias, final @NotNull String[] args) throws IllegalArgumentException {
        final Sender sender = senderFactory.create(dispatcher);
        // An unadapted dispatcher gets no suggestions, so the returned list is never null.
        if (sender == null) {
          return Collections.emptyList();
        }
        return command.suggest(sender, args);
      }
    });
    // Runs only after the map registration returns, and a later command with the same label
    // replaces this entry.
    registeredCommands.put(mainCommand, command);
  }
}
