package app.talsabex.miyukieconomy.common.util.json;

import app.talsabex.miyukilibs.libs.google.gson.Gson;
import app.talsabex.miyukilibs.libs.google.gson.GsonBuilder;

import java.time.ZonedDateTime;

/**
 * Provider of the json deserializer/serializer.
 */
public final class GsonProvider {

    /**
     * Obtain the json provider.
     *
     * @return the instance
     */
    public static Gson getGson() {
        // This is one shared instance. Characters such as < and > are written as they are, not as
        // unicode escapes, and ZonedDateTime values go through ZonedDateTimeTypeAdapter.
        return gson;
    }

    private GsonProvider() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The initialized instance of the json deserializer/serializer.
     */
    private static final Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeTypeAdapter())
            .create();
}
