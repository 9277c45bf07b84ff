/*
 * Publishes an UnknownUserJoinEvent for each joining player from a storage task. In multi-server
 * mode it first makes sure the server knows its own proxy name. The first join that still finds
 * the name "unknown" sends a BungeeCord "GetServer" request, and that task waits on a one-shot
 * latch. onProxyDataReceived releases the latch after storing the reply's server name. The
 * constructor subscribes the instance to the EventBus so that this reply handler gets called.
 */
package app.talsabex.miyukieconomy.bukkit.listener;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.packet.PacketCommunicationType;
import app.talsabex.miyukieconomy.common.packet.proxy.event.ProxyDataReceivedEvent;
import app.talsabex.miyukieconomy.common.user.event.UnknownUserJoinEvent;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerJoinEvent;

@Listener(references = References.Strong)
@AllArgsConstructor
public class BukkitPlayerJoinListener implements org.bukkit.event.Listener {
	@NotNull
	private final BukkitTalsabexEconomy plugin;
	@NotNull
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Guards against sending more than one GetServer request; later joins only wait on the latch.
	 */
	boolean serverNameRequested = false;

	public BukkitPlayerJoinListener(@NotNull BukkitTalsabexEconomy plugin) {
		this.plugin = plugin;
		EventBus.getBus().subscribe(this);
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// When this join makes the online count exactly 1 in proxy mode, the user manager's cache
		// is invalidated before any loading starts.
		if (plugin.getPacketCommunicationType() == PacketCommunicationType.PROXY &&
				Bukkit.getOnlinePlayers().size() == 1) {
			plugin.getUserManager().invalidateAllSilently();
		}

		Async.runStorage(() -> {
			if (plugin.isMultiServerEnabled() && plugin.getServerName().equals("unknown")) {
				if (!serverNameRequested) {
					serverNameRequested = true;
					ByteArrayDataOutput output = ByteStreams.newDataOutput();
					output.writeUTF("GetServer");
					// The request goes out on a separate asynchronous task, so this storage task
					// can start waiting on the latch at once.
					plugin.getScheduler().scheduleAsynchronous(() -> {
						plugin.sendProxyMessage("BungeeCord", output.toByteArray());
					});
				}
				try {
					// Waits at most five seconds; if no name arrives, the plugin shuts down and
					// this join is never published.
					if (!latch.await(5, TimeUnit.SECONDS)) {
						plugin.getLogger().severe("Failed to get server name from proxy, please check your proxy configuration.");
						plugin.getLogger().severe("You can also add the server name directly into the server.yml file.");
						plugin.shutdown();
						return;
					}

					// Clean the local cache.
					plugin.getUserManager().invalidateAllSilently();
				} catch (InterruptedException exception) {
					// Restores the interrupt flag; the task then falls through and still publishes
					// the join event.
					Thread.currentThread().interrupt();
				}
			}

			Player player = event.getPlayer();
			UUID uuid = player.getUniqueId();
			String name = player.getName();
			// Uses whatever server name is set by now, which is still "unknown" after an
			// interrupted wait.
			UnknownUserJoinEvent unknownUserJoinEvent = new UnknownUserJoinEvent(name, uuid, plugin.getServerName());
			EventBus.getBus().publish(unknownUserJoinEvent);
		}).exceptionally(throwable -> {
			plugin.getLogger().severe("Failed to load user data: " + throwable.getMessage());
			throwable.printStackTrace();
			return null;
		});
	}

	@Handler
	public void onProxyDataReceived(ProxyDataReceivedEvent event) {
		// Only a BungeeCord message whose first UTF field is "GetServer" counts as the reply; its
		// second UTF field is the server name.
		if (!event.getChannel().equals("BungeeCord")) return;

		ByteArrayDataInput input = ByteStreams.newDataInput(event.getData());
		String subChannel = input.readUTF();
		if (!subChannel.equals("GetServer")) return;

		String serverName = input.readUTF();
		this.plugin.setServerName(serverName);
		// Once counted down the latch stays open, so any later await on it returns immediately.
		latch.countDown();
	}
}
