/*
 * Runs the leave rewards for a departing user, currency by currency. For each currency the user
 * holds, it looks up the rank at the user's stored ranking position. It then sends that rank's
 * leave message to online players and runs its leave commands, with placeholders filled from the
 * rank snapshot. Users without a name, players who cannot be resolved, and positions with no rank
 * are skipped.
 */
package app.talsabex.miyukieconomy.common.user.listener;

import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.rank.Rank;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import app.talsabex.miyukieconomy.common.user.event.UserLeaveEvent;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.RequiredArgsConstructor;

import java.util.function.UnaryOperator;

/**
 * The generated constructor takes the two final fields, plugin then currency manager, and the bus
 * holds this listener strongly.
 */
@RequiredArgsConstructor
@Listener(references = References.Strong)
public class UserLeaveListener {

    @NotNull
    private final TalsabexEconomyPlugin plugin;

    @NotNull
    private final CurrencyManager currencyManager;

    @Handler
    public void onUserLeave(UserLeaveEvent event) {
        User user = event.getUser();
        String playerName = event.getUser().getName();

        // The name fills the {player} placeholder, so a user whose name was released gets no leave
        // handling at all.
        if (playerName == null) {
            //Can't proceed without a name
            return;
        }

        currencyManager.getCurrencies().forEach((currencyId, currency) -> {
            UserCurrency userCurrency = user.getCurrency(currencyId);

            if (userCurrency == null) {
                return;
            }

            // The player must still be resolvable when the event is handled; otherwise this
            // currency is skipped.
            Sender sender = plugin.getPlayer(user.getId());
            if (sender == null) {
                return;
            }

            UserRank userRank = userCurrency.getUserRank();
            // Only a position that maps to a configured rank produces a message or commands.
            Rank rank = currency.getRankManager().getRank(userRank.getPosition());

            if (rank == null) {
                return;
            }

            //Replaces placeholders in messages and commands
            UnaryOperator<String> formatter = message -> {
                // Placeholders use the rank snapshot's balance and position; {amount} forms use
                // the currency's number formatting.
                return message
                    .replace("{player}", playerName)
                    .replace("{raw_amount}", userRank.getBalance().toPlainString())
                    .replace("{amount}", NumberHelper.format(currency, userRank.getBalance()))
                    .replace("{amount_without_currency_name}",
                        NumberHelper.format(null,
                            currency,
                            userRank.getBalance(),
                            false, true)
                    )
                    .replace("{force_formatted_amount_without_currency_name}",
                        NumberHelper.format(null,
                            currency,
                            userRank.getBalance(),
                            true, true)
                    )
                    .replace("{force_formatted_amount}",
                        NumberHelper.format(null,
                            currency,
                            userRank.getBalance(),
                            true)
                    )
                    .replace("{position}", String.valueOf(userRank.getPosition()));
            };


            // When the path is set, the message goes to every online player, formatted with the
            // same placeholders as the commands.
            String messagePath = rank.getLeaveMessagePath();
            if (messagePath != null) {
                plugin.getOnlinePlayers().forEach(online ->
                    currency.getMessageDispatcher()
                        .dispatch(online, messagePath, formatter)
                );
            }

            //Executes any command related to this rank
            rank.getLeaveCommands().forEach((command) -> plugin.performCommand(formatter.apply(command)));
        });
    }

}
