// Part of the stand-in Bukkit server: the console as a command sender; what it is sent prints as
// "[console] text". It holds every permission.
package standin.server;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class ConsoleSender implements ConsoleCommandSender {
    private final Server server;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            ConsoleSender.this.sendMessage(component.toPlainText());
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            ConsoleSender.this.sendMessage(TextComponent.toPlainText(components));
        }
    };

    public ConsoleSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        Out.lines("[console] ", message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean isPermissionSet(String name) {
        return false;
    }

    @Override
    public boolean hasPermission(String name) {
        // Grants every permission by name, unlike CraftBukkit's console, which as an operator is
        // still refused a permission whose default is false or not-op unless that permission is
        // set.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
