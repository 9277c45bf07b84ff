/*
 * A Gson adapter that writes a ZonedDateTime as an ISO_ZONED_DATE_TIME string and parses it back.
 * JSON null maps to Java null in both directions.
 */
package app.talsabex.miyukieconomy.common.util.json;

import app.talsabex.miyukilibs.libs.google.gson.TypeAdapter;
import app.talsabex.miyukilibs.libs.google.gson.stream.JsonReader;
import app.talsabex.miyukilibs.libs.google.gson.stream.JsonToken;
import app.talsabex.miyukilibs.libs.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes a ZonedDateTime as its ISO-8601 text with zone, e.g. 2024-01-02T10:15:30+01:00[Europe/Paris].
 */
public class ZonedDateTimeTypeAdapter extends TypeAdapter<ZonedDateTime> {

    @Override
    public void write(JsonWriter out, ZonedDateTime value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value));
    }

    @Override
    public ZonedDateTime read(JsonReader in) throws IOException {
        // The null token must be consumed with nextNull, or the reader stays on it. A string that
        // is not in ISO zoned form makes parse throw DateTimeParseException.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return ZonedDateTime.parse(in.nextString(), DateTimeFormatter.ISO_ZONED_DATE_TIME);
    }
}
