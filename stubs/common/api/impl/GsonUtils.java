/* Stand-in for the maker's common.api framework (not served by any registry). */
package common.api.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberPolicy;

import java.time.Instant;
import java.util.Date;

public class GsonUtils {
    /** Dates as ISO-8601 in UTC; untyped numbers read as long, or double when they have a fraction. */
    public static final Gson GSON_UTCDATE_NORMNUMBER = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.toInstant().toString()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> Date.from(Instant.parse(json.getAsString())))
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();
}
