/*
 * Loads a fixed YAML text with configurate's loader and adapts one node into Message objects. Each
 * message is dispatched to a recording sender, with a replacer that turns {x} into 5. The recorded
 * lines show which YAML shape becomes chat, action bar or title, and what is sent when a node
 * gives nothing to send.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message.adapter;

import app.talsabex.miyukieconomy.common.TestDoubles.RecordingSender;
import app.talsabex.miyukieconomy.common.language.messaging.message.Message;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.configurate.yaml.YamlConfigurationLoader;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MessageAdapterTest {

    /**
     * It has one key per shape: a string, a list, a section with all three outputs, a section with
     * only an action bar, and a title without a subtitle.
     */
    private static final String YAML = String.join("\n",
            "text: '<red>One {x}'",
            "lines: ['<gray>First {x}', 'Second']",
            "all:",
            "  chat: ['Hello {x}', 'again']",
            "  action-bar: '<green>+{x}'",
            "  title: { title: 'Big {x}', subtitle: 'small', stay: 40 }",
            "bar-only:",
            "  action-bar: 'Only the bar'",
            "title-without-subtitle:",
            "  title: { title: 'Lonely' }");

    /**
     * The YAML is parsed afresh on each call, and only the node at path is adapted.
     */
    private static List<String> send(String path) throws Exception {
        final CommentedConfigurationNode root = YamlConfigurationLoader.builder()
                .source(() -> new BufferedReader(new StringReader(YAML))).build().load();
        final RecordingSender sender = new RecordingSender("en-us");
        for (Message message : MessageAdapter.adapt(root.node(path))) {
            // The replacer is applied to each text. Colour tags such as <red> do not appear in
            // what the sender records.
            message.dispatch(sender, text -> text.replace("{x}", "5"));
        }
        return sender.received;
    }

    @Test
    void yamlShapesBecomeChatActionBarAndTitle() throws Exception {
        assertEquals(List.of("chat: One 5"), send("text"));
        // A list gives one chat line per entry, in order.
        assertEquals(List.of("chat: First 5", "chat: Second"), send("lines"));
        // A section sends chat, then action bar, then title; title timings are in ticks (40 = 2 s).
        assertEquals(List.of("chat: Hello 5", "chat: again", "actionbar: +5", "title: Big 5 | small 2000"), send("all"));
        // A section with only action-bar sends nothing to chat.
        assertEquals(List.of("actionbar: Only the bar"), send("bar-only"));
    }

    @Test
    void nothingSendableGivesTheNotFoundLine() throws Exception {
        // A title needs a subtitle; an absent path has nothing at all. Both name the top-level key.
        assertEquals(List.of("chat: TalsabexEconomy Message 'title-without-subtitle' not found, contact an administrator."),
                send("title-without-subtitle"));
        // The not-found line quotes the requested path.
        assertEquals(List.of("chat: TalsabexEconomy Message 'missing' not found, contact an administrator."), send("missing"));
    }
}
