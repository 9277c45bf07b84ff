/*
 * Builds the chat, action-bar and title messages that one configured message node defines, and
 * returns them as an immutable list in that order. Each loader works on its own copy of the node
 * and returns null when its part is absent. If no loader finds anything, a single chat line naming
 * the missing message is returned instead, so the list is never empty.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message.adapter;

import app.talsabex.miyukieconomy.common.language.messaging.message.ActionBarMessage;
import app.talsabex.miyukieconomy.common.language.messaging.message.ChatMessage;
import app.talsabex.miyukieconomy.common.language.messaging.message.Message;
import app.talsabex.miyukieconomy.common.language.messaging.message.TitleMessage;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.google.common.collect.ImmutableList;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

/**
 * Utility class used to create {@link Message} instances from {@link CommentedConfigurationNode}s.
 */
public final class MessageAdapter {

  /**
   * Format string for the fallback line; %s receives the first element of the node's path.
   */
  private static final String ERROR_PATH_MESSAGE = "<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient> <red>Message '<gray>%s' <red>not found, contact an " +
                  "administrator.";

  /**
   * Adapts a {@link CommentedConfigurationNode} to a list of {@link Message}s.
   *
   * @param messageNode The message configuration node.
   * @return A new list of {@link Message}s.
   */
  public static @NotNull List<Message> adapt(@NotNull final CommentedConfigurationNode messageNode) {
    // create chat message sink
    final ChatMessage chatMessage = loadChatMessage(messageNode.copy());

    // create action bar message
    final ActionBarMessage actionBarMessage = loadActionBarMessage(messageNode.copy());

    // create title message
    final TitleMessage titleMessage = loadTitleMessage(messageNode.copy());

    // create message array
    List<Message> messages = Lists.newArrayList();
    // Only parts whose loader returned non-null are added.
    if (chatMessage != null) {
      messages.add(chatMessage);
    }
    if (actionBarMessage != null) {
      messages.add(actionBarMessage);
    }
    if (titleMessage != null) {
      messages.add(titleMessage);
    }

    // check message array
    if (messages.isEmpty()) {
      // Reached when the node has no list, string, chat, action-bar or title content. The first
      // path element is the top-level key, so the node must not be the root, whose path is empty.
      final String path = messageNode.path().get(0).toString();

      final String error = String.format(ERROR_PATH_MESSAGE, path);
      return Collections
              .singletonList(new ChatMessage(Collections.singletonList(error)));
    }

    // return immutable list
    return ImmutableList.copyOf(messages);
  }


  //  -- Private methods
  @SneakyThrows
  private static @Nullable ChatMessage loadChatMessage(final @NotNull CommentedConfigurationNode node) {
    // when a list is found in it
    if (node.isList()) {
      // Lists are checked first, so a list of lines becomes a multi-line chat message. A null list
      // falls through to the string check.
      final List<String> message = node.getList(String.class);
      if (message != null) {
        return new ChatMessage(message);
      }
    }

    // A plain value is a one-line chat message. A node with children gives no string and falls
    // through to the chat child.
    if (node.getString() != null) {
      return new ChatMessage(Collections.singletonList(node.getString()));
    }

    if (!node.hasChild("chat")) {
      return null;
    }

    // Recursing lets the chat child itself be a list or a single string, so a chat child holding
    // two strings yields two lines.
    return loadChatMessage(node.node("chat"));
  }

  private static @Nullable ActionBarMessage loadActionBarMessage(final @NotNull CommentedConfigurationNode node) {
    final String actionBar = node.node("action-bar").getString();
    if (actionBar == null) {
      return null;
    }
    return new ActionBarMessage(actionBar);
  }

  private static @Nullable TitleMessage loadTitleMessage(final @NotNull CommentedConfigurationNode node) {
    final CommentedConfigurationNode titleNode = node.node("title");

    final String title = titleNode.node("title").getString();
    final String subtitle = titleNode.node("subtitle").getString();
    // The timing values fall back to 10, 70 and 20 when absent, but they are used only if both
    // texts exist.
    final int fadeIn = titleNode.node("fade-in").getInt(10);
    final int stay = titleNode.node("stay").getInt(70);
    final int fadeOut = titleNode.node("fade-out").getInt(20);

    // A title without a subtitle, or the reverse, yields no title message at all.
    if (title == null || subtitle == null) {
      return null;
    }

    return new TitleMessage(title, subtitle, fadeIn, stay, fadeOut);
  }

  //  -- Constructor
  private MessageAdapter() {
    // Prevents instantiation, so the class is used only through its static adapt method.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
