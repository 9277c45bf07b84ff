package app.talsabex.miyukieconomy.common.user;

import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.user.event.UserCacheInvalidateEvent;
import app.talsabex.miyukieconomy.common.user.event.UserCacheUpdateEvent;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.caffeine.cache.Caffeine;
import app.talsabex.miyukilibs.libs.caffeine.cache.LoadingCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Caches users by lower-cased name. A null value means storage had no user for that name.
 */
public class UserManager {

    private final LoadingCache<@NotNull String, @Nullable User> cache;

    private final Storage storage;

    public UserManager(@NotNull TalsabexEconomyPlugin plugin, @NotNull Storage storage) {
        this.cache = Caffeine.newBuilder()
            .executor(Async.getStorageWorker())
            .removalListener((key, value, cause) -> {
                // The setting is read on every removal, so a config change applies without
                // rebuilding the cache.
                boolean instantSave = plugin.getGlobalSettings()
                    .getRoot()
                    .node("database", "instant-save")
                    .getBoolean(true);

                //Without instant save, the user is written to storage when it leaves the cache
                if (value != null && !instantSave) {
                    // Caffeine fires this on expiry, explicit invalidation and replacement by put
                    // alike, so each of these saves the removed instance.
                    Async.runStorage(() -> storage.saveUser((User) value));
                }
            })
            .expireAfterAccess(30, TimeUnit.MINUTES)
            .build(storage::loadUser);

        this.storage = storage;
    }

    /**
     * Gets a user by their name, loading them from storage if they are not cached.
     */
    public Optional<User> getOrLoadByName(@NotNull String name) {
        // Keys are lower-cased with Locale.ROOT so lookups ignore case and never depend on the
        // server's default locale.
        return Optional.ofNullable(this.cache.get(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Gets a cached user by their name, without loading them from storage.
     */
    public Optional<User> getByName(@NotNull String name) {
        return Optional.ofNullable(this.cache.getIfPresent(name.toLowerCase(Locale.ROOT)));
    }

    /**
     * Saves a user in this manager and publishes a cache update
     */
    public void save(@NotNull User user) {
        // A user without a name is not cached, but the update event is still published.
        if (user.getName() != null) {
            this.cache.put(user.getName().toLowerCase(Locale.ROOT), user);
        }
        EventBus.getBus().publish(new UserCacheUpdateEvent(user));
    }

    /**
     * Gets all users in the cache, without checking the database.
     */
    public List<User> getAll() {
        // A snapshot copy, so later cache changes don't show up in the returned list.
        return new ArrayList<>(this.cache.asMap().values());
    }

    /**
     * Saves a user in this manager without publishing a cache update
     */
    public void saveSilently(@NotNull User user) {
        if (user.getName() != null) {
            this.cache.put(user.getName().toLowerCase(Locale.ROOT), user);
        }
    }

    /**
     * Invalidates a user from the cache.
     * This doesn't delete the entry from the database.
     */
    public void invalidate(@NotNull String name) {
        this.cache.invalidate(name.toLowerCase(Locale.ROOT));
        EventBus.getBus().publish(new UserCacheInvalidateEvent(name));
    }

    /**
     * Invalidates a user from the cache.
     * This doesn't delete the entry from the database.
     */
    public void invalidateSilently(@NotNull String name) {
        this.cache.invalidate(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Purges the cache silently
     */
    public void invalidateAllSilently() {
        // Each removed entry still passes through the removal listener, so users are saved here
        // when instant-save is off.
        this.cache.invalidateAll();
    }

}
