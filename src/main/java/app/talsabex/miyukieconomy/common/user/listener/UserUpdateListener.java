/*
 * Writes users to storage whenever UserManager publishes a cache update, but only when the
 * database instant-save setting is on. With the setting off, UserManager's cache removal listener
 * saves users when they leave the cache instead.
 */
package app.talsabex.miyukieconomy.common.user.listener;

import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.user.event.UserCacheUpdateEvent;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Listener(references = References.Strong)
public class UserUpdateListener {

    @NotNull
    private final TalsabexEconomyPlugin plugin;

    @NotNull
    private final Storage storage;

    /**
     * The setting is read on every event, defaulting to true, so a changed setting takes effect
     * without re-registering.
     */
    @Handler
    public void onUserUpdate(@NotNull UserCacheUpdateEvent event) {
        //Saves the user data on database, if instant-save is enabled
        boolean instantSave = plugin.getGlobalSettings()
            .getRoot()
            .node("database", "instant-save")
            .getBoolean(true);

        if (instantSave) {
            // The write is queued on the storage worker, so the handler returns before it
            // completes.
            Async.runStorage(() -> storage.saveUser(event.getUser()));
        }
    }

}
