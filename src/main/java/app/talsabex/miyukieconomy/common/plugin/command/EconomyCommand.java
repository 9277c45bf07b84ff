package app.talsabex.miyukieconomy.common.plugin.command;

import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Commands form a tree: perform walks down the subcommands by the first argument until none match,
 * then runs execute.
 */
public abstract class EconomyCommand {

    protected final TalsabexEconomyPlugin plugin;

    private final List<EconomyCommand> subcommands = new ArrayList<>();

    protected final MessageDispatcher globalMessageDispatcher;
    protected final UserManager userManager;

    protected EconomyCommand(@NotNull TalsabexEconomyPlugin plugin) {
        this.plugin = plugin;

        this.globalMessageDispatcher = plugin.getGlobalMessageDispatcher();
        this.userManager = plugin.getUserManager();
    }

    /**
     * List of commands and its aliases.
     *
     * @return list of commands and its aliases
     */
    public abstract List<String> getCommands();

    /**
     * Check whether the sender has permission.
     *
     * @param sender sender
     * @return permission state
     */
    public boolean hasPermission(@NotNull Sender sender) {
        // Allows everyone by default; override to restrict.
        return true;
    }

    /**
     * Command execution.
     *
     * @param sender sender
     * @param args   command arguments
     */
    protected abstract void execute(@NotNull Sender sender, @NotNull String[] args);

    /**
     * Register subcommands.
     *
     * @param subcommands subcommands for first command argument
     */
    protected void registerSubcommands(@NotNull EconomyCommand... subcommands) {
        // Appends in order and keeps duplicates; in perform, earlier registrations take
        // precedence.
        this.subcommands.addAll(Arrays.asList(subcommands));
    }

    /**
     * Command suggestions.
     *
     * @param sender command sender
     * @param args   command arguments
     * @return list of suggestions
     */
    @NotNull
    public List<String> suggest(@NotNull Sender sender, @NotNull String[] args) {
        return Collections.emptyList();
    }

    /**
     * Performs command execution.
     *
     * @param sender sender
     * @param args   command arguments
     */
    public final void perform(@NotNull Sender sender, @NotNull String[] args) {
        // Runs at every level, so a subcommand reached from its parent is checked again with its
        // own hasPermission.
        if (!hasPermission(sender)) {
            globalMessageDispatcher.dispatch(sender, "no-permission");
            return;
        }

        if (args.length > 0) {
            for (EconomyCommand subcommand : subcommands) {
                for (String alias : subcommand.getCommands()) {
                    // Only the first argument is matched, ignoring case, and empty aliases never
                    // match. The first subcommand in registration order wins.
                    if (args[0].equalsIgnoreCase(alias) && alias.length() != 0) {
                        // The matched alias is dropped: ["pay", "Bob", "5"] reaches the subcommand
                        // as ["Bob", "5"].
                        subcommand.perform(sender, Arrays.copyOfRange(args, 1, args.length));
                        return;
                    }
                }
            }
        }
        // Reached with no arguments or no matching subcommand; args pass unchanged, including an
        // unmatched first word.
        execute(sender, args);
    }

    public List<EconomyCommand> getSubcommands() {
        // Returns the live list, so changes made by callers affect dispatch.
        return this.subcommands;
    }
}
