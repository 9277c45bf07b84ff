/*
 * Answers Paper's asynchronous tab-completion requests for the plugin's own commands, off the main
 * thread. The handler skips input that is not a command and wraps the Bukkit sender. It then asks
 * completions to split the buffer, look up the command label through BukkitCommandRegister and
 * delegate to that command's suggest. When a list comes back, it replaces the event's completions
 * and marks the event handled.
 */
package app.talsabex.miyukieconomy.bukkit.listener;

import app.talsabex.miyukieconomy.bukkit.commands.BukkitCommandRegister;
import app.talsabex.miyukieconomy.bukkit.sender.BukkitSenderFactory;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

import com.destroystokyo.paper.event.server.AsyncTabCompleteEvent;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

@RequiredArgsConstructor
public class AsyncBukkitTabCompleteListener implements Listener {
	@NotNull
	private final BukkitCommandRegister commandRegister;
	@NotNull
	private final BukkitSenderFactory senderFactory;

	@EventHandler(ignoreCancelled = true)
	public void onTabComplete(AsyncTabCompleteEvent event) {
		String buffer = event.getBuffer();
		// A buffer counts as a command when Paper flags it as one or when it starts with a slash.
		if (!(event.isCommand() || buffer.startsWith("/")))
			return;

		// With no space yet the player is still typing the label, so this listener leaves label
		// completion alone.
		int index = buffer.indexOf(' ');
		if (index == -1)
			return;

		Sender sender = senderFactory.create(event.getSender());
		if (sender == null)
			return;

		List<String> completions = completions(buffer, sender);
		if (completions == null)
			return;

		// A lone empty suggestion is replaced by a single space before it is handed to the event.
		if (completions.size() == 1 && completions.get(0).isEmpty())
			completions.set(0, " ");

		event.setCompletions(completions);
		event.setHandled(true);
	}

	@Nullable
	private List<String> completions(@NotNull String buffer, @NotNull Sender sender) {
		// A limit of -1 keeps trailing empty strings: "/eco pay " splits into ["/eco", "pay", ""],
		// so the command sees an empty last argument to complete.
		String[] arguments = buffer.split(Pattern.quote(" "), -1);
		String commandLabel = stripSlash(arguments[0]);
		EconomyCommand command = this.commandRegister.getRegisteredCommand(commandLabel);

		if (command == null)
			return null;

		// For "/eco pay Steve" the command receives ["pay", "Steve"]; the label itself is never
		// passed.
		return command.suggest(sender,
				arguments.length > 1 ? Arrays.copyOfRange(arguments, 1, arguments.length) : new String[] { "" });
	}

	private String stripSlash(String command) {
		// Only one leading slash is removed, so "/eco" and "eco" resolve to the same registered
		// label.
		return command.startsWith("/") ? command.substring(1) : command;
	}
}
