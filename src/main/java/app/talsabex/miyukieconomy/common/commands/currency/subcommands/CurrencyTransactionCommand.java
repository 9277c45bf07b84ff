/*
 * Shows a paged list of one user's transactions in a single currency, limited to the transaction
 * types the sender may view. execute parses the target and page, checks the see-others permission,
 * page range, user lookup and a per-sender cooldown, then loads the page from storage off the
 * calling thread and sends a header, one message per transaction and a footer. suggest offers page
 * numbers and online player names for tab completion. Most settings are re-read from the currency
 * configuration on every call, but the cooldown length is fixed when the command is built.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.caffeine.cache.Cache;
import app.talsabex.miyukilibs.libs.caffeine.cache.Caffeine;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.configurate.serialize.SerializationException;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CurrencyTransactionCommand extends EconomyCommand {

  /**
   * Maps a sender's UUID to the millisecond time their cooldown ends; entries expire cooldownTime
   * seconds after being written, so any entry still present means the sender is still waiting.
   */
  private final Cache<UUID, Long> cooldown;
  private final long cooldownTime;
  private final Currency currency;
  private final MessageDispatcher currencyMessageDispatcher;

  public CurrencyTransactionCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency,
      @NotNull MessageDispatcher currencyMessageDispatcher) {
    super(plugin);
    this.currency = currency;
    this.currencyMessageDispatcher = currencyMessageDispatcher;
    // Read only once, defaulting to 5 seconds, because it also sets the cache expiry below; later
    // config changes do not alter either.
    this.cooldownTime = currency.getSettings().getRoot().node("transactions", "cooldown").getLong(5);
    this.cooldown = Caffeine.newBuilder().expireAfterWrite(this.cooldownTime, TimeUnit.SECONDS)
        .executor(Async.getStorageWorker()).build();
  }

  @Override
  @SneakyThrows(SerializationException.class)
  public List<String> getCommands() {
    // If the alias list is absent, the currency id becomes the only command name.
    return currency.getSettings().getRoot().node("commands", "subcommands", "transactions", "command")
        .getList(String.class, Collections.singletonList(currency.getCurrencyId()));
  }

  @Override
  public boolean hasPermission(@NotNull Sender sender) {
    // A sender with no viewable transaction types is refused; with an empty "all" permission every
    // type is allowed, so the command stays open unless the config restricts it.
    return !allowedTransactions(sender).isEmpty();
  }

  @Override
  @SuppressWarnings("DuplicatedCode")
  protected void execute(@NotNull Sender sender, @NotNull String[] args) {
    // Get permissions node
    final CommentedConfigurationNode permissionsNode = currency.getSettings().getRoot()
        .node("commands", "subcommands", "transactions", "permissions");
    // Sender can see others
    final String seeOthersPermission = permissionsNode.node("see-others").getString("");
    // An empty permission string means no permission is required; the cooldown bypass below
    // follows the same rule.
    final boolean canSeeOthers = seeOthersPermission.isEmpty() || sender.hasPermission(seeOthersPermission);
    // Sender can bypass cooldown
    final String cooldownBypassPermission = permissionsNode.node("cooldown-bypass").getString("");
    final boolean canBypassCooldown = cooldownBypassPermission.isEmpty() || sender.hasPermission(cooldownBypassPermission);
    // Console must specify both target and page
    if (sender.isConsole() && args.length != 2) {
      currencyMessageDispatcher.dispatch(sender, "transaction-usage");
      return;
    }
    // Target and page
    final String targetName;
    int page;
    // Parse arguments
    if (args.length == 0) {
      page = 1;
      targetName = sender.getName();
    } else if (args.length == 1) {
      // A single number is read as a page of the sender's own history, so "3" gives page 3 for the
      // sender while "someName" gives page 1 for that user.
      if (NumberHelper.isInteger(args[0])) {
        page = Integer.parseInt(args[0]);
        targetName = sender.getName();
      } else {
        page = 1;
        targetName = args[0];
      }
    } else if (args.length == 2) {
      // A second argument that is not a number becomes -1, so the page range check below rejects
      // it.
      page = NumberHelper.isInteger(args[1]) ? Integer.parseInt(args[1]) : -1;
      targetName = args[0];
    } else {
      currencyMessageDispatcher.dispatch(sender, canSeeOthers ? "transaction-usage" : "transaction-usage-self");
      return;
    }
    // Recheck targets name
    if (!targetName.equalsIgnoreCase(sender.getName()) && !canSeeOthers) {
      currencyMessageDispatcher.dispatch(sender, "transaction-usage-self");
      return;
    }
    // Get transaction node
    final CommentedConfigurationNode transactionsNode = currency.getSettings().getRoot().node("transactions");
    final CommentedConfigurationNode limitsNode = transactionsNode.node("limits");
    final DateTimeFormatter dateTimeFormatter = DateTimeFormatter
        .ofPattern(transactionsNode.node("date-format").getString("yyyy-MM-dd HH:mm:ss"));
    final int perPageLimit = limitsNode.node("per-page").getInt(5);
    final int pagesLimit = limitsNode.node("pages").getInt(100);
    // Check page value
    if (page <= 0 || page > pagesLimit) {
      currencyMessageDispatcher.dispatch(sender, "transaction-invalid-page");
      return;
    }
    // Try to load player from database
    final User target = userManager.getOrLoadByName(targetName).orElse(null);
    // Check user
    if (target == null) {
      currencyMessageDispatcher.dispatch(sender, "user-not-found");
      return;
    }
    // Check player cooldown
    if (!canBypassCooldown) {
      // The cooldown is checked only after arguments, page and target are valid, so bad input
      // never starts a cooldown.
      final Long expiry = cooldown.getIfPresent(sender.getUniqueId());
      if (expiry != null) {
        currencyMessageDispatcher.dispatch(sender, "transaction-cooldown", message -> message
            .replace("{time}",
                String.valueOf((expiry - System.currentTimeMillis()) / 1000)));
        return;
      }
      // Expiry is now plus cooldownTime seconds, e.g. 5 seconds gives now + 5000 ms; senders who
      // bypass are never recorded.
      cooldown.put(sender.getUniqueId(), System.currentTimeMillis() + (1000 * cooldownTime));
    }
    // Load from storage
    Async.runCommand(() -> plugin.getStorage().loadTransactions(currency.getCurrencyId(),
            target.getId(), allowedTransactions(sender), page - 1, perPageLimit))
        .thenAcceptAsync(transactions -> {
          // A null result ends the command without any message.
          if (transactions == null) {
            return;
          }
          if (transactions.isEmpty()) {
            currencyMessageDispatcher.dispatch(sender, "no-transactions-found");
            return;
          }
          // Previous and next pages
          final int nextPage = page + 1;
          final int prevPage = page - 1;
          UnaryOperator<String> basicFormatter = message -> message.replace("{target}", Objects.requireNonNull(target.getName()))
              .replace("{page}", String.valueOf(page))
              .replace("{next_page}", String.valueOf(nextPage))
              .replace("{prev_page}", String.valueOf(prevPage));

          // Only the first perPageLimit entries are shown; a list longer than that is treated
          // below as meaning a further page exists.
          final List<Transaction> transactionsList = transactions.subList(0,
              Math.min(perPageLimit, transactions.size()));

          String headerAndFooterType;

          // The suffix picks the header and footer variant: with 6 results, a limit of 5 and page
          // 3 of 100, both links show; page 1 omits previous, and the last allowed page omits next
          // even when more results exist. When no extra entry exists, page 1 gets neither link and
          // later pages get only previous.
          if (transactions.size() > perPageLimit) {
            if (page == 1) {
              headerAndFooterType = "without-previous";
            } else if (page == pagesLimit) {
              headerAndFooterType = "without-next";
            } else {
              headerAndFooterType = "with-next-and-previous";
            }
          } else {
            if (page == 1) {
              headerAndFooterType = "without-next-and-previous";
            } else {
              headerAndFooterType = "without-next";
            }
          }

          // Header and footer can each be turned off; both default to shown.
          if (transactionsNode.node("header").getBoolean(true)) {
            currencyMessageDispatcher.dispatch(sender, "transaction-header-" + headerAndFooterType, basicFormatter);
          }
          for (Transaction transaction : transactionsList) {
            final BigDecimal amount = transaction.getAmount();
            final BigDecimal balanceBefore = transaction.getBalanceBefore();
            final BigDecimal balanceAfter = transaction.getBalanceAfter();
            // Transactions with no executor name are shown as made by "Console".
            final String playerName = transaction.getExecutorName() != null ? transaction.getExecutorName() : "Console";
            // The page placeholders are replaced first, then the per-transaction ones; amounts
            // come both formatted for the sender and as plain decimal strings.
            final Function<String, String> transactionFormatter = basicFormatter.andThen(message -> message.replace("{player}", playerName)
                .replace("{new_balance}", NumberHelper.format(sender, currency, balanceAfter))
                .replace("{raw_new_balance}", balanceAfter.toPlainString())
                .replace("{old_balance}", NumberHelper.format(sender, currency, balanceBefore))
                .replace("{raw_old_balance}", balanceBefore.toPlainString())
                .replace("{amount}", NumberHelper.format(sender, currency, amount))
                .replace("{raw_amount}", amount.toPlainString())
                .replace("{time}", dateTimeFormatter.format(transaction.getTime()))
                .replace("{server}", transaction.getServer())
                .replace("{reason}", transaction.getReason() == null ? "N/A" : transaction.getReason())
            );
            // Get transaction type path
            final String transactionTypePath = transaction.getType().name().toLowerCase(Locale.ROOT).replace("_", "-");
            // Dispatch transaction message
            currencyMessageDispatcher.dispatch(sender, "transaction-" + transactionTypePath + (transaction.getReason() == null ? "" : "-with-reason"), transactionFormatter::apply);
          }
          // The footer uses the same variant as the header so the navigation hints match.
          if (transactionsNode.node("footer").getBoolean(true)) {
            currencyMessageDispatcher.dispatch(sender, "transaction-footer-" + headerAndFooterType, basicFormatter);
          }
        }).exceptionally(throwable -> {
          // Failures are only printed; returning null completes the chain so the error does not
          // propagate.
          throwable.printStackTrace();
          return null;
        });
  }

  @SuppressWarnings("DuplicatedCode")
  @Override
  public @NotNull List<String> suggest(@NotNull Sender sender, @NotNull String[] args) {
    // Nothing is suggested before the first argument exists.
    if (args.length == 0) {
      return Collections.emptyList();
    }
    final CommentedConfigurationNode settingsRoot = currency.getSettings().getRoot();
    // Sender can see others
    final String seeOthersPermission = settingsRoot
        .node("commands", "subcommands", "transactions", "permissions", "see-others")
        .getString("");
    final boolean canSeeOthers = seeOthersPermission.isEmpty() || sender.hasPermission(seeOthersPermission);
    final int pageLimit = settingsRoot.node("transactions", "limits", "pages").getInt(100);
    // Parse arguments
    if (args.length == 1) {
      // Matching is a lower-cased prefix test, so typed case does not matter.
      final String written = args[0].toLowerCase();
      // Every page from 1 to the limit that starts with the typed text, e.g. "1" with a limit of
      // 100 gives 1, 10 to 19 and 100.
      final List<String> pagesSuggestions = IntStream.rangeClosed(1, pageLimit).mapToObj(String::valueOf)
          .filter(page -> page.startsWith(written))
          .collect(Collectors.toList());
      // Senders who can see others get online player names first.
      if (canSeeOthers) {
        final List<String> players = plugin.getOnlinePlayerNames().stream()
            .filter(name -> name.toLowerCase().startsWith(written)).collect(Collectors.toList());
        // The console does not get page numbers here because it must name a target first.
        if (!sender.isConsole()) {
          players.addAll(pagesSuggestions);
        }
        return players;
      }
      return pagesSuggestions;
    } else if (args.length == 2) {
      final String written = args[1].toLowerCase();
      // The second argument is always a page, matched by prefix the same way.
      return IntStream.rangeClosed(1, pageLimit).mapToObj(String::valueOf)
          .filter(page -> page.startsWith(written))
          .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * Builds the list of transaction types the sender may view, used both to grant the command and
   * to filter what storage returns.
   */
  private List<TransactionType> allowedTransactions(Sender sender) {
    final CommentedConfigurationNode transactionsPermissionNode = currency.getSettings().getRoot()
        .node("commands", "subcommands", "transactions", "permissions", "transaction-type");
    final List<TransactionType> allowedTransactions = Lists.newArrayList();
    final String allPermission = transactionsPermissionNode.node("all").getString("");
    // An empty or held "all" permission allows every type at once.
    if (allPermission.isEmpty() || sender.hasPermission(allPermission)) {
      return Lists.newArrayList(TransactionType.values());
    }
    // Each other child key maps to a type by turning hyphens into underscores and ignoring case,
    // so "some-type" matches SOME_TYPE; keys with no matching type, including "all" itself if no
    // type has that name, are skipped.
    transactionsPermissionNode.childrenMap().forEach((key, value) -> {
      final String permission = value.getString("");
      final TransactionType type = Arrays.stream(TransactionType.values())
          .filter(transactionType -> transactionType.name().equalsIgnoreCase(key.toString().replace("-", "_")))
          .findFirst()
          .orElse(null);
      if (type == null) {
        return;
      }
      // An empty permission string grants that type to everyone.
      if (permission.isEmpty() || sender.hasPermission(permission)) {
        allowedTransactions.add(type);
      }
    });
    return allowedTransactions;
  }
}
