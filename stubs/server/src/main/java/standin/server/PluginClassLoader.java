// Part of the stand-in Bukkit server: the class loader of one plugin jar, as Bukkit gives each
// plugin its own. addURL is public because the plugin's dependency downloader adds the libraries
// it fetches to this loader while the plugin loads.
package standin.server;

import java.net.URL;
import java.net.URLClassLoader;

public final class PluginClassLoader extends URLClassLoader {
    static {
        ClassLoader.registerAsParallelCapable();
    }

    PluginClassLoader(String pluginName, URL jar, ClassLoader parent) {
        super(pluginName, new URL[] {jar}, parent);
    }

    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
