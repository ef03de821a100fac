/*
 * Wraps a delegate adapter so that writing can switch to the adapter for a value's actual class,
 * while reading always goes straight to the delegate. The constructor takes the Gson instance used
 * for that lookup, the delegate, and the declared type the delegate was made for. Write compares
 * the declared type with the runtime type to pick which adapter serializes the value.
 */
package com.google.gson.b.a;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class l<T> extends TypeAdapter<T> {
    private final Gson a;
    private final TypeAdapter<T> b;
    private final Type c;

    l(Gson gson, TypeAdapter<T> delegate, Type type) {
        this.a = gson;
        this.b = delegate;
        this.c = type;
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        return this.b.read(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, T value) throws IOException {
        TypeAdapter adapter = this.b;
        // For a field declared as Object that holds a String, runtimeType becomes String.class,
        // which differs from Object, so Gson's String adapter is looked up instead.
        Type runtimeType = a(this.c, value);
        if (runtimeType != this.c) {
            adapter = this.a.getAdapter(TypeToken.get(runtimeType));
            // The delegate is kept when the runtime adapter is a reflective one but the delegate is
            // not, so a non-reflective delegate is not replaced by a reflective one.
            if ((adapter instanceof ReflectiveTypeAdapterFactory.Adapter) && !(this.b instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                adapter = this.b;
            }
        }
        adapter.write(jsonWriter, value);
    }

    private Type a(Type type, Object obj) {
        // The runtime class is used only for a non-null value whose declared type is Object, a
        // type variable or a Class. Parameterized types, generic array types and wildcards come
        // back unchanged. When the value's class is the declared class itself, the same Class
        // object is returned and write keeps the delegate.
        return (obj == null || !(type == Object.class || (type instanceof TypeVariable) || (type instanceof Class))) ? type : obj.getClass();
    }
}
