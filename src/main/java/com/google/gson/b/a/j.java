/*
 * Converts java.sql.Date values to and from JSON strings in a fixed month-day-year text form, with
 * JSON null and Java null mapped to each other both ways. The static factory gives Gson a fresh
 * adapter for that one type. The untyped read and write overrides cast and forward to the typed,
 * synchronized methods, which share one formatter.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class j extends TypeAdapter {
    /**
     * Matches the raw type exactly, so subclasses of java.sql.Date and java.util.Date itself get
     * null here and Gson moves on to its other factories.
     */
    public static final TypeAdapterFactory a = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Date.class) {
                return (TypeAdapter<T>) new j();
            }
            return null;
        }
    };
    /**
     * SimpleDateFormat keeps mutable parse state, so every use of this field goes through the
     * synchronized methods below. The formatter uses the default locale, so month abbreviations
     * follow it.
     */
    private final DateFormat b = new SimpleDateFormat("MMM d, yyyy");

    @Override
    public void write(JsonWriter jsonWriter, Object value) throws IOException {
        a(jsonWriter, (Date) value);
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return a(jsonReader);
    }

    public synchronized Date a(JsonReader jsonReader) throws IOException {
        Date date;
        // A JSON null is consumed with nextNull so the reader moves past it, and the result is a
        // null Date.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            date = null;
        } else {
            try {
                // Parsing gives a java.util.Date at local midnight of the parsed day, and only its
                // millisecond value is kept in the new java.sql.Date. Text that does not match the
                // pattern surfaces as JsonSyntaxException.
                date = new Date(this.b.parse(jsonReader.nextString()).getTime());
            } catch (ParseException e) {
                throw new JsonSyntaxException(e);
            }
        }
        return date;
    }

    public synchronized void a(JsonWriter jsonWriter, Date date) throws IOException {
        // A null date is written as JSON null rather than as a string.
        jsonWriter.value(date == null ? null : this.b.format(date));
    }
}
