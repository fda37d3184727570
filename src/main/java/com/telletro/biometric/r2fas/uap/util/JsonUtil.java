/*
 * Converts between JSON strings and objects with Gson through one shared GsonBuilder. init() must
 * populate the builder before either conversion is called; otherwise _gsonBuilder is null and the
 * call throws NullPointerException. Date fields are read with a custom deserializer that uses the
 * pattern yyyy-MM-dd'T'HH:mm:ss.SSSZ.
 */
package com.telletro.biometric.r2fas.uap.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class JsonUtil {

    private static GsonBuilder _gsonBuilder;
    private static SimpleDateFormat _dateFormat;

    public static <T> T convertToObject(String jsonString, Class<T> classType) {
        if (CommonUtil.isBlank(jsonString)) {
            return null;
        }
        // A new Gson is built from the builder on each call. Blank input, including whitespace
        // only, returns null rather than parsing.
        return _gsonBuilder.create().fromJson(jsonString, classType);
    }

    public static String convertFromObject(Object object) {
        if (object == null) {
            return "";
        }

        return _gsonBuilder.create().toJson(object);
    }

    public static void init() {
        if (_gsonBuilder == null || _dateFormat == null) {
            synchronized (JsonUtil.class) {
                // Checked again inside the class lock, after the unlocked check, before the
                // builder and format are created.
                if (_gsonBuilder == null || _dateFormat == null) {
                    _gsonBuilder = new GsonBuilder();
                    _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    // Only a deserializer is registered, so Date values are still written by
                    // Gson's default Date format, not this pattern.
                    _gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                        @Override
                        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                                throws JsonParseException {
                            // Quote characters are stripped before parsing, and a ParseException
                            // is rethrown as JsonParseException.
                            String originalString = json.getAsJsonPrimitive().getAsString()
                                    .replaceAll("\"", "");
                            try {
                                return _dateFormat.parse(originalString);
                            } catch (ParseException e) {
                                throw new JsonParseException(e);
                            }
                        }
                    });
                }
            }
        }
    }
}
