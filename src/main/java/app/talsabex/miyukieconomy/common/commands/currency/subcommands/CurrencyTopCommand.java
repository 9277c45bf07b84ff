/*
 * Shows one page of the leaderboard for a single currency. The page argument is checked against
 * the configured page limit, and a per-player cooldown is enforced through an expiring Caffeine
 * cache. The page is then loaded through storage off the calling thread, and a header, one line
 * per player and a footer are sent in a continuation. The header and footer variant depends on
 * whether more rows came back than fit on one page and on where the page sits. Any failure in
 * loading or formatting is only printed.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.caffeine.cache.Cache;
import app.talsabex.miyukilibs.libs.caffeine.cache.Caffeine;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

public class CurrencyTopCommand extends EconomyCommand {
    /**
     * Maps a player's UUID to the epoch milliseconds when their cooldown ends. Entries expire
     * cooldownTime seconds after they are written, so an entry that is still present means the
     * player is still waiting.
     */
    private final Cache<UUID, Long> cooldown;
    /**
     * In seconds, with a default of 5. It is read once when the command is built, so later changes
     * to the settings do not affect it.
     */
    private final long cooldownTime;

    private final Currency currency;
    private final MessageDispatcher currencyMessageDispatcher;

    public CurrencyTopCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency, @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);

        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;

        this.cooldownTime = currency.getSettings().getRoot().node("top", "cooldown").getLong(5);

        // The storage worker also runs the cache's maintenance tasks.
        this.cooldown = Caffeine.newBuilder()
                .expireAfterWrite(cooldownTime, TimeUnit.SECONDS)
                .executor(Async.getStorageWorker())
                .build();
    }

    @Override
    @SneakyThrows
    public List<String> getCommands() {
        return currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "top", "command")
                .getList(String.class, Collections.singletonList(currency.getCurrencyId()));
    }

    @Override
    public boolean hasPermission(@NotNull final Sender sender) {
        final String permission = currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "top", "permissions", "default")
                .getString("");

        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(@NotNull final Sender sender, @NotNull final String[] args) {
        final String cooldownBypassPermission = currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "top", "permissions", "cooldown-bypass")
                .getString("");
        // An unset bypass permission lets every sender skip the cooldown.
        final boolean canBypassCooldown = cooldownBypassPermission.isEmpty() || sender.hasPermission(cooldownBypassPermission);

        final int page;
        // When no argument is given, page 1 is shown.
        if(args.length == 0) {
            page = 1;
        } else {
            if(!NumberHelper.isInteger(args[0])) {
                currencyMessageDispatcher.dispatch(sender,  "top-invalid-page");
                return;
            }
            page = Integer.parseInt(args[0]);
        }

        final CommentedConfigurationNode topNode = currency.getSettings().getRoot().node("top");
        final CommentedConfigurationNode limitsNode = topNode.node("limits");
        final int perPageLimit = limitsNode.node("per-page").getInt(5);
        final int pagesLimit = limitsNode.node("pages").getInt(100);

        // Valid pages run from 1 to pagesLimit. With the default of 100, both "0" and "101" are
        // rejected.
        if(page <= 0 || page > pagesLimit) {
            currencyMessageDispatcher.dispatch(sender, "top-invalid-page");
            return;
        }

        if(!canBypassCooldown) {
            final Long expiry = cooldown.getIfPresent(sender.getUniqueId());
            // Integer division truncates the remaining time, so 4,500 ms left is shown as 4.
            if(expiry != null) {
                // The cache holds the expiry time in milliseconds; the message shows the seconds left
                currencyMessageDispatcher.dispatch(sender,
                        "top-cooldown",
                        message -> message.replace("{time}", String.valueOf((expiry - System.currentTimeMillis()) / 1000L))
                );
                return;
            }

            // The cooldown is written before the load starts, so a failed or empty load still uses
            // it up. For example, a cooldownTime of 5 stores now plus 5,000 ms.
            cooldown.put(sender.getUniqueId(), System.currentTimeMillis() + (1000 * cooldownTime));
        }

        // Storage takes a zero-based page index, so page 1 is requested as index 0. A null result
        // ends the continuation without any message.
        Async.runCommand(() -> plugin.getStorage().loadTopUsers(currency.getCurrencyId(), page - 1, perPageLimit))
                .thenAcceptAsync(tops -> {
                   if(tops == null) return;

                   if(tops.isEmpty()) {
                       currencyMessageDispatcher.dispatch(sender, "no-top-found");
                       return;
                   }

                   // The console has no position of its own, so {self_position} becomes N/A.
                   final User executor = sender.isConsole() ? null : userManager.getOrLoadByName(sender.getName()).orElse(null);
                   final UserCurrency executorCurrency = executor == null ? null : executor.getCurrency(currency.getCurrencyId());

                   final int nextPage = page + 1;
                   final int prevPage = page - 1;
                   // Shared placeholders used by the header, the footer and each line. On page 1,
                   // {prev_page} becomes 0.
                   final UnaryOperator<String> basicFormatter = (message) -> message.replace("{self_position}", executorCurrency == null ? "N/A" : String.valueOf(executorCurrency.getUserRank().getPosition()))
                           .replace("{page}", String.valueOf(page))
                           .replace("{next_page}", String.valueOf(nextPage))
                           .replace("{prev_page}", String.valueOf(prevPage));

                   // At most perPageLimit rows are shown. Any further row only signals that
                   // another page exists. The rows are then ordered by their stored rank position
                   // rather than by the order storage returned them in.
                   final List<User> topsList = tops
                           .subList(0, Math.min(perPageLimit, tops.size()))
                           .stream()
                           .sorted(Comparator.comparing(it -> it.getCurrency(currency.getCurrencyId()).getUserRank().getPosition()))
                           .collect(Collectors.toList());

                   final String headerAndFooterType;
                   // With a page size of 5: 6 rows on page 1 give without-previous, 6 rows on page
                   // 3 of 100 give with-next-and-previous, 6 rows on page 100 give without-next,
                   // and 5 or fewer rows on page 1 give without-next-and-previous.
                   if(tops.size() > perPageLimit) {
                       if(page == 1) {
                           headerAndFooterType = "without-previous";
                       } else if(page == pagesLimit) {
                           headerAndFooterType = "without-next";
                       } else {
                           headerAndFooterType = "with-next-and-previous";
                       }
                   } else {
                       if(page == 1) {
                           headerAndFooterType = "without-next-and-previous";
                       } else {
                           headerAndFooterType = "without-next";
                       }
                   }

                   // The header and the footer can each be turned off in the settings; both
                   // default to on.
                   if(topNode.node("header").getBoolean(true)) {
                       currencyMessageDispatcher.dispatch(sender, "top-header-" + headerAndFooterType, basicFormatter);
                   }

                   for (User top : topsList) {
                       // A loaded user without this currency throws here, which ends the page and
                       // reaches the exceptionally handler.
                       final UserCurrency topCurrency = Objects.requireNonNull(top.getCurrency(currency.getCurrencyId()));
                       final UserRank rank = topCurrency.getUserRank();
                       final String topName = top.getName();
                       // Users without a name are skipped, so a page can show fewer lines than
                       // perPageLimit.
                       if(topName == null) continue;

                       // The shared placeholders are applied first, then the per-player ones.
                       // {balance} is the balance stored with the rank, while {current_balance} is
                       // the user's live balance.
                       final Function<String, String> topFormatter = basicFormatter.andThen((message) -> message.replace("{player}", topName)
                               .replace("{position}", String.valueOf(rank.getPosition()))
                               .replace("{balance}", NumberHelper.format(currency, rank.getBalance()))
                               .replace("{raw_balance}", rank.getBalance().toPlainString())
                               .replace("{current_balance}", NumberHelper.format(currency, topCurrency.getBalance()))
                               .replace("{raw_current_balance}", topCurrency.getBalance().toPlainString())
                               .replace("{prefix}", rank.getPrefix() == null ? "" : rank.getPrefix())
                       );

                       currencyMessageDispatcher.dispatch(sender, "top-line", topFormatter::apply);
                   }

                   if(topNode.node("footer").getBoolean(true)) {
                       currencyMessageDispatcher.dispatch(sender, "top-footer-" + headerAndFooterType, basicFormatter);
                   }
                })
                .exceptionally(throwable -> {
                    throwable.printStackTrace();
                    return null;
                });
    }

    @NotNull
    @Override
    public List<String> suggest(@NotNull Sender sender, @NotNull String[] args) {
        // The page argument gets no tab suggestions.
        return Collections.emptyList();
    }
}
