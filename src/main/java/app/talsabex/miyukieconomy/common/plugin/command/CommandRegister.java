package app.talsabex.miyukieconomy.common.plugin.command;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.util.Map;

public abstract class CommandRegister {

    /**
     * Keys are whatever the subclass's register method chooses; alias lookups go through
     * getRegisteredCommand, not the map keys.
     */
    protected final Map<String, EconomyCommand> registeredCommands
            = Maps.newHashMap();

    public abstract void register(@NotNull EconomyCommand command);

    /**
     * Returns command instance by its name.
     * Uses a stream so don't use it so often.
     *
     * @param commandLabel command name
     * @return command instance
     */
    @Nullable
    public EconomyCommand getRegisteredCommand(@NotNull String commandLabel) {
        // Scans every command and alias, ignoring case. If two commands share an alias, the first
        // in unspecified hash order wins. Returns null when nothing matches.
        return this.registeredCommands.values()
                .stream()
                .filter(command -> command.getCommands()
                        .stream()
                        .anyMatch(commandLabel::equalsIgnoreCase))
                .findFirst()
                .orElse(null);
    }
}
