// Stand-in plugin object for each third-party plugin the economy hooks (Vault, PlaceholderAPI,
// ShopGUIPlus, NChat, UltimateChat, DecentHolograms, HolographicDisplays, Citizens): the host
// registers it under that plugin's name; the plugin's API lives in its own stand-in package.
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugin extends JavaPlugin {

    public StandInPlugin() {
    }
}
