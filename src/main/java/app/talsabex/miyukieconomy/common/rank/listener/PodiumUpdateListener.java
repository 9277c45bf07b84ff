/*
 * Turns podium changes for one currency into rank-change announcements and configured commands. It
 * resolves the currency from the event's id and clears that currency's cached positions. Then, for
 * each change, it looks up the rank at the old and the new position. When these differ, the old
 * rank's downgrade message and commands run first, then the new rank's upgrade message and
 * commands, all using the same placeholder substitution.
 */
package app.talsabex.miyukieconomy.common.rank.listener;

import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.rank.Rank;
import app.talsabex.miyukieconomy.common.rank.event.PodiumUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumUpdates;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

import java.util.function.UnaryOperator;

@Listener(references = References.Strong)
public class PodiumUpdateListener {

    @NotNull
    private final TalsabexEconomyPlugin plugin;
    @NotNull
    private final CurrencyManager currencyManager;

    public PodiumUpdateListener(@NotNull TalsabexEconomyPlugin plugin, @NotNull CurrencyManager currencyManager) {
        if (plugin == null) {
            throw new NullPointerException("plugin is marked non-null but is null");
        }
        if (currencyManager == null) {
            throw new NullPointerException("currencyManager is marked non-null but is null");
        }
        this.plugin = plugin;
        this.currencyManager = currencyManager;
    }

    @Handler
    public void onPodiumUpdate(PodiumUpdateEvent event){
        var currency = currencyManager.getCurrencies().get(event.getCurrencyId());
        // Events for a currency id this server does not know are ignored, and the position cache
        // is then left untouched.
        if(currency == null) return;

        var rankManager = currency.getRankManager();
        //invalidate all cached positions
        rankManager.invalidateAllPositions();
        MessageDispatcher messageDispatcher = currency.getMessageDispatcher();
        for (PodiumUpdates podiumUpdates : event.getPodiumUpdates()) {
            Rank oldRanking = rankManager.getRank(podiumUpdates.getOldPosition());
            Rank newRanking = rankManager.getRank(podiumUpdates.getNewPosition());
            // Ranks are compared by reference. Example: if one rank spans positions 1 to 3, moving
            // from 2 to 3 maps both to that rank and nothing is sent; moving from 3 to 4 crosses
            // into another rank or into none.
            if(oldRanking == newRanking) continue;

            // Each placeholder is replaced literally. {amount} cannot match inside
            // {amount_without_currency_name} because the character after amount differs, so the
            // replacement order does not matter here.
            UnaryOperator<String> formatter = message -> message
                    .replace("{player}", podiumUpdates.getName())
                    .replace("{raw_amount}", podiumUpdates.getBalance().toPlainString())
                    .replace("{amount}", NumberHelper.format(currency, podiumUpdates.getBalance()))
                    .replace("{amount_without_currency_name}", NumberHelper.format(null, currency, podiumUpdates.getBalance(), false, true))
                    .replace("{force_formatted_amount_without_currency_name}", NumberHelper.format(null, currency, podiumUpdates.getBalance(), true, true))
                    .replace("{force_formatted_amount}", NumberHelper.format(null, currency, podiumUpdates.getBalance(), true))
                    .replace("{old_position}", String.valueOf(podiumUpdates.getOldPosition()))
                    .replace("{new_position}", String.valueOf(podiumUpdates.getNewPosition()));
            // When no rank was found for the old position, no downgrade message or command runs.
            if(oldRanking != null){
                String messagePath = oldRanking.getDowngradeMessagePath();
                // The message goes to every online player, not only the one who moved; a null path
                // skips the message, but the commands below still run.
                if(messagePath != null) plugin.getOnlinePlayers().forEach(sender ->
                        messageDispatcher.dispatch(sender, messagePath, formatter)
                );
                // Each command is formatted for this change and passed to performCommand one by
                // one, in list order.
                oldRanking.getDowngradeCommands().forEach(command -> plugin.performCommand(formatter.apply(command)));
            }
            // Runs after the downgrade side, so a player moving between two ranks triggers both.
            if(newRanking != null){
                String messagePath = newRanking.getUpgradeMessagePath();
                if(messagePath != null) plugin.getOnlinePlayers().forEach(sender ->
                        messageDispatcher.dispatch(sender, messagePath, formatter)
                );
                newRanking.getUpgradeCommands().forEach(command -> plugin.performCommand(formatter.apply(command)));
            }
        }
    }

}
