/*
 * Converts java.sql.Time values to and from JSON strings on a 12-hour clock with an AM/PM marker,
 * and maps JSON null and Java null to each other. The factory supplies a new adapter only for that
 * exact type. The untyped overrides cast and forward to synchronized typed methods that share a
 * single formatter.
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
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public final class k extends TypeAdapter {
    /**
     * Returns null for every other raw type, including subclasses of Time, so Gson keeps looking
     * among its other factories.
     */
    public static final TypeAdapterFactory a = new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            if (typeToken.getRawType() == Time.class) {
                return (TypeAdapter<T>) new k();
            }
            return null;
        }
    };
    /**
     * The hour field runs from 1 to 12 and is followed by the marker, so 14:05:09 is written as
     * 02:05:09 PM under an English default locale. The marker text follows the default locale.
     */
    private final DateFormat b = new SimpleDateFormat("hh:mm:ss a");

    @Override
    public void write(JsonWriter jsonWriter, Object value) throws IOException {
        a(jsonWriter, (Time) value);
    }

    @Override
    public Object read(JsonReader jsonReader) throws IOException {
        return a(jsonReader);
    }

    public synchronized Time a(JsonReader jsonReader) throws IOException {
        Time time;
        // JSON null is consumed from the reader and becomes a null Time.
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            time = null;
        } else {
            try {
                // The text holds only a time of day, so the parsed value falls on the epoch day in
                // the default time zone. Text that does not match the pattern surfaces as
                // JsonSyntaxException.
                time = new Time(this.b.parse(jsonReader.nextString()).getTime());
            } catch (ParseException e) {
                throw new JsonSyntaxException(e);
            }
        }
        return time;
    }

    public synchronized void a(JsonWriter jsonWriter, Time time) throws IOException {
        // Null is written as JSON null rather than as a string.
        jsonWriter.value(time == null ? null : this.b.format(time));
    }
}
