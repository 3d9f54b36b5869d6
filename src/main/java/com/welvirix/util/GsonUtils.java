/*
 * Builds Gson instances that read dates either with a given pattern string or from JSON numbers of
 * Unix seconds.
 */
package com.welvirix.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class GsonUtils {
	
	/**
	 * Creates {@link Gson} instance with the given date format
	 */
	public static Gson Gson(String format) {
        return new GsonBuilder()
        .setDateFormat(format)
        .create();
	}

    /**
     * Date fields must be JSON numbers of seconds since the epoch, handled by
     * UnixDateDeserializer.
     */
    public static Gson Gson() {
        return new GsonBuilder().registerTypeAdapter(Date.class, new UnixDateDeserializer()).create();
    }

    public static class UnixDateDeserializer implements JsonDeserializer<Date> {


        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            long seconds = json.getAsLong();
            // Date takes milliseconds, so 90 seconds becomes 90000 ms after the epoch.
            seconds = seconds*1000;
            return new Date(seconds);
        }
    }

}
