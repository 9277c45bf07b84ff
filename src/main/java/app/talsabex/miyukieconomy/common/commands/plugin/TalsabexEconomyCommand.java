/*
 * Root command under the single label "miyukieconomy": it registers the migrate and purge
 * subcommands, and its own execute prints a plugin info block. Each info line is wrapped in a
 * hover tooltip that shows a randomly picked quote, then in a click action that opens the
 * community invite, and is then colorized and sent to the sender one line at a time.
 */
package app.talsabex.miyukieconomy.common.commands.plugin;

import app.talsabex.miyukieconomy.common.commands.plugin.subcommands.MigrateCurrencySubCommand;
import app.talsabex.miyukieconomy.common.commands.plugin.subcommands.PurgeCurrencySubCommand;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.common.collect.ImmutableList;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TalsabexEconomyCommand extends EconomyCommand {

    /**
     * Pool of tooltip quotes; one is picked at random for each printed line.
     */
    private static final ImmutableList<String> SCROOGE_MCDUCK = ImmutableList.of(
            "I'm out to deposit my cold, hard cash.",
            "Could I borrow five dollars?",
            "A dollar forty-nine!",
            "A few billion! Oh dear, how that word is abused. If it wasn't so frightening, I'd be amused.",
            "My Cookies! What happened to my scrumptious silver dollar chocolate chip cookies?!",
            "Rich, because I was selfish!",
            "You go ahead, Webby dear. We quad-zillionaires have our own ideas of fun.",
            "You're a sweet kid, but don't press your luck."
    );

    /**
     * Shared across all calls; it is only used to pick an index into the quote list.
     */
    private static final Random RANDOM = new Random();

    public TalsabexEconomyCommand(@NotNull final TalsabexEconomyPlugin plugin) {
        super(plugin);

        // Both subcommands get the same plugin instance this command was built with.
        registerSubcommands(
                new MigrateCurrencySubCommand(plugin),
                new PurgeCurrencySubCommand(plugin)
        );
    }

    @Override
    public List<String> getCommands() {
        // A fresh mutable list is returned on every call.
        return Lists.newArrayList("miyukieconomy");
    }

    @Override
    protected void execute(@NotNull final Sender sender, @NotNull final String[] args) {
        // Mutable list of five lines, including an empty spacer line; the version is read from the
        // plugin each time the command runs.
        final ArrayList<String> message = Lists.newArrayList(
                "<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient> <#29C6F3>developed by <#25F5E7>ExampleDev</#25F5E7> with <#FE251B>❤</#FE251B> and <#6F4E37>☕</#6F4E37> ",
                "",
                "<#29C6F3>Version: <#25F5E7>" + plugin.getVersion(),
                "<#29C6F3>Special thanks to: <#25F5E7>HelperOne</#25F5E7>, <#25F5E7>HelperTwo</#25F5E7>, <#25F5E7>HelperThree</#25F5E7>, <#25F5E7>HelperFour</#25F5E7>",
                "<#29C6F3>Discord: <#25F5E7>https://community.example/invite</#25F5E7>"
        );

        // nextInt(size) gives an index from 0 to 7 and is drawn once per line, so the five lines
        // can show different quotes; the hover tag is applied first, so the click tag is the
        // outermost wrapper around it.
        message.stream()
                .map(it -> "<green><hover:show_text:'" + SCROOGE_MCDUCK.get(RANDOM.nextInt(SCROOGE_MCDUCK.size())) + " ~ Scrooge McDuck'>" + it + "</hover>")
                .map(it -> "<green><click:open_url:'https://community.example/invite'>" + it + "</click>")
                .map(ColorHelper::colorize)
                .forEach(sender::sendMessage);
    }
}
