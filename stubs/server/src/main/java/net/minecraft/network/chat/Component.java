// Stand-in for the Minecraft server's net.minecraft.network.chat.Component: chat text as the client
// gets it. adventure-platform-bukkit turns its own components into this type through the nested
// Serializer (JSON text), found by reflection, to build title and action bar packets.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public interface Component {
    /** The text without styling, as the client would show it. */
    String getString();

    class Serializer {
        private Serializer() {
        }

        /**
         * Only plain text is kept: styling and events are dropped, getString gives the flattened
         * text, and toString keeps the JSON as given, whereas a real Component keeps its full
         * structure.
         */
        public static Component fromJson(String json) {
            JsonElement tree = JsonParser.parseString(json);
            String text = flatten(tree);
            return new Component() {
                @Override
                public String getString() {
                    return text;
                }

                @Override
                public String toString() {
                    return json;
                }
            };
        }

        public static String toJson(Component component) {
            return component.toString();
        }

        private static String flatten(JsonElement element) {
            if (element == null || element.isJsonNull()) {
                return "";
            }
            if (element.isJsonPrimitive()) {
                return element.getAsString();
            }
            StringBuilder builder = new StringBuilder();
            if (element.isJsonArray()) {
                for (JsonElement child : element.getAsJsonArray()) {
                    builder.append(flatten(child));
                }
                return builder.toString();
            }
            JsonObject object = element.getAsJsonObject();
            if (object.has("text")) {
                builder.append(object.get("text").getAsString());
            } else if (object.has("translate")) {
                // No language table is consulted: the fallback, else the key itself, is the
                // pattern, unlike a real server.
                String pattern = object.has("fallback") ? object.get("fallback").getAsString() : object.get("translate").getAsString();
                JsonArray with = object.has("with") ? object.getAsJsonArray("with") : new JsonArray();
                int next = 0;
                for (int i = 0; i < with.size(); i++) {
                    String argument = flatten(with.get(i));
                    String indexed = "%" + (i + 1) + "$s";
                    if (pattern.contains(indexed)) {
                        pattern = pattern.replace(indexed, argument);
                    } else if (pattern.indexOf("%s", next) >= 0) {
                        int at = pattern.indexOf("%s", next);
                        pattern = pattern.substring(0, at) + argument + pattern.substring(at + 2);
                        next = at + argument.length();
                    }
                }
                builder.append(pattern);
            } else if (object.has("keybind")) {
                builder.append(object.get("keybind").getAsString());
            } else if (object.has("selector")) {
                builder.append(object.get("selector").getAsString());
            } else if (object.has("score")) {
                JsonObject score = object.getAsJsonObject("score");
                builder.append(score.has("value") ? score.get("value").getAsString() : "");
            }
            if (object.has("extra")) {
                builder.append(flatten(object.get("extra")));
            }
            return builder.toString();
        }
    }
}
