// Part of the stand-in Bukkit server: the services manager (Bukkit's SimpleServicesManager). Each
// service keeps its providers sorted, highest priority first.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps, per service class, a list of providers in priority order by inserting each new one at its
 * binary-search position, so lookups return the first entry. Removals drop any list that becomes
 * empty, and every public method locks the whole manager.
 */
public final class ServerServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's SimpleServicesManager, which fires ServiceRegisterEvent here and
        // ServiceUnregisterEvent on removal, this stub fires no events.
        RegisteredServiceProvider<T> registered = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        List<RegisteredServiceProvider<?>> list = providers.computeIfAbsent(service, key -> new ArrayList<>());
        int position = Collections.binarySearch(list, registered);
        list.add(position < 0 ? -(position + 1) : position, registered);
    }

    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        removeIf(registered -> registered.getPlugin().equals(plugin));
    }

    @Override
    public synchronized void unregister(Class<?> service, Object provider) {
        removeIf(registered -> registered.getService() == service && registered.getProvider() == provider);
    }

    @Override
    public synchronized void unregister(Object provider) {
        removeIf(registered -> registered.getProvider() == provider);
    }

    private void removeIf(java.util.function.Predicate<RegisteredServiceProvider<?>> filter) {
        Iterator<List<RegisteredServiceProvider<?>>> lists = providers.values().iterator();
        while (lists.hasNext()) {
            List<RegisteredServiceProvider<?>> list = lists.next();
            list.removeIf(filter);
            if (list.isEmpty()) {
                lists.remove();
            }
        }
    }

    @Override
    public synchronized <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> list = providers.get(service);
        return list == null || list.isEmpty() ? null : (RegisteredServiceProvider<T>) list.get(0);
    }

    @Override
    public synchronized List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> result = new ArrayList<>();
        for (List<RegisteredServiceProvider<?>> list : providers.values()) {
            for (RegisteredServiceProvider<?> registered : list) {
                if (registered.getPlugin().equals(plugin)) {
                    result.add(registered);
                }
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> result = new ArrayList<>();
        for (RegisteredServiceProvider<?> registered : providers.getOrDefault(service, List.of())) {
            result.add((RegisteredServiceProvider<T>) registered);
        }
        return result;
    }

    @Override
    public synchronized Collection<Class<?>> getKnownServices() {
        return new ArrayList<>(providers.keySet());
    }

    @Override
    public synchronized <T> boolean isProvidedFor(Class<T> service) {
        return getRegistration(service) != null;
    }
}
