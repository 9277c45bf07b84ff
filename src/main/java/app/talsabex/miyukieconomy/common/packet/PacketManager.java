/*
 * Forwards selected local bus events to other servers through the supplied PacketSender. Each
 * packet carries an id string, this server's name and a payload, which is usually the event's Gson
 * JSON. The constructor subscribes to the event bus; close unsubscribes first and then closes the
 * sender. Receivers tell packets apart only by id, so the ids here must match exactly what the
 * receiving side checks.
 */
package app.talsabex.miyukieconomy.common.packet;

import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.rank.event.PodiumUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.event.RankingUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.event.SumOfAllUpdateEvent;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
import app.talsabex.miyukieconomy.common.user.event.UserCacheInvalidateEvent;
import app.talsabex.miyukieconomy.common.user.event.UserCacheUpdateEvent;
import app.talsabex.miyukieconomy.common.user.event.UserCurrencyPaymentToggleEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

/**
 * This class handles all the packets required by the plugin.
 */
@Listener(references = References.Strong)
public class PacketManager {
  private final TalsabexEconomyPlugin plugin;
  private final PacketSender packetSender;

  public PacketManager(@NotNull TalsabexEconomyPlugin plugin, @NotNull PacketSender packetSender) {
    this.plugin = plugin;
    this.packetSender = packetSender;

    // subscribe to the bus
    EventBus.getBus().subscribe(this);
  }

  public void close() {
    // unsubscribe from the event bus
    EventBus.getBus().unsubscribe(this);

    // close packet sender
    this.packetSender.close();
  }

  /**
   * Priority 10 places this handler ahead of default-priority handlers for the same event.
   */
  @Handler(priority = 10)
  public void onTransaction(@NotNull TransactionEvent event) {
    if (event.isCanceled()) {
      return;
    }

    // only the receiving side of a payment is propagated
    final Transaction transaction = event.getTransaction();
    // Only PAY_RECEIVE goes out, so each payment is sent once, under the id transaction, which
    // LoggerManager decodes back into a Transaction. The synchronous setting defaults to true, so
    // unless it is turned off this packet is sent synchronously. Every other packet here is sent
    // asynchronously.
    if (transaction.getType() != TransactionType.PAY_RECEIVE) {
      return;
    }

    // create packet
    final PacketDataReceivedEvent dataReceivedEvent = new PacketDataReceivedEvent("transaction",
        this.plugin.getServerName(),
        GsonProvider.getGson().toJson(transaction));

    // if synchronous mode is disabled, send it async
    final boolean async = !this.plugin.getGlobalSettings().getRoot()
        .node("multi-server", "synchronous")
        .getBoolean(true);

    // send data
    this.packetSender.send(dataReceivedEvent, async);
  }

  @Handler(priority = 10) // update this before everything!
  public void onUserCacheUpdate(@NotNull UserCacheUpdateEvent event) {
    // The whole event is serialized as the payload.
    this.packetSender.send(new PacketDataReceivedEvent("user-cache-update",
        this.plugin.getServerName(),
        GsonProvider.getGson().toJson(event)), true);
  }

  @Handler
  public void onSumOfAllUpdate(@NotNull SumOfAllUpdateEvent event) {
    if (event.isPropagated()) { // this is a received event, don't send it again
      return;
    }

    this.packetSender.send(new PacketDataReceivedEvent("sum-update",
        this.plugin.getServerName(),
        GsonProvider.getGson().toJson(event)), true);
  }

  @Handler
  public void onRankingUpdate(@NotNull RankingUpdateEvent event) {
    // The payload is empty because no event data is serialized; the id alone carries the update.
    this.packetSender.send(new PacketDataReceivedEvent("ranking-update",
        this.plugin.getServerName(),
        ""), true);
  }

  @Handler
  public void onPaymentToggle(@NotNull UserCurrencyPaymentToggleEvent event) {
    this.packetSender.send(new PacketDataReceivedEvent("payment-toggle",
        this.plugin.getServerName(),
        GsonProvider.getGson().toJson(event)), true);
  }

  @Handler
  public void onUserInvalidate(@NotNull UserCacheInvalidateEvent event) {
    // The payload is only the user name rather than JSON, and this id uses an underscore where the
    // others use dashes.
    this.packetSender.send(new PacketDataReceivedEvent("invalidate_user",
            this.plugin.getServerName(),
            event.getName()),
        true);
  }

  @Handler
  public void onPodiumUpdate(@NotNull PodiumUpdateEvent event) {
    // only send the packet if the current server is the server of the event
    final String server = this.plugin.getServerName();
    // Podium events that name another server are ignored, so each server sends only the updates it
    // produced.
    if (!event.getServer().equals(server)) {
      return;
    }

    // send data
    this.packetSender.send(new PacketDataReceivedEvent("podium-update", server, GsonProvider.getGson().toJson(event)),
            true);
  }

  // Getters
  public PacketSender getPacketSender() {
    return this.packetSender;
  }

}
