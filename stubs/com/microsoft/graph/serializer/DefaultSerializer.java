package com.microsoft.graph.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.util.Calendar;
import java.util.GregorianCalendar;

/*
 * Stand-in for the msgraph-sdk-android 1.x DefaultSerializer (the SDK is not served any more):
 * Gson, with Graph's ISO 8601 date-times read into Calendar fields.
 */
public class DefaultSerializer {
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Calendar.class, (JsonDeserializer<Calendar>) (json, type, context) -> {
                Calendar c = new GregorianCalendar();
                c.setTimeInMillis(java.time.OffsetDateTime.parse(json.getAsString()).toInstant().toEpochMilli());
                return c;
            })
            .create();

    public <T> T deserializeObject(String inputString, Class<T> clazz) {
        return gson.fromJson(inputString, clazz);
    }
}
