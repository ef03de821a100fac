// Stand-in for the Android support library (not served by Maven Central): ArrayMap, a SimpleArrayMap that is also a java.util.Map.
package android.support.v4.util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.IntFunction;

public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {

    public ArrayMap() {
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    /** Walks the map by index, giving item(index) for each; remove() goes through removeAt. */
    private class IndexIterator<T> implements Iterator<T> {
        final IntFunction<T> item;
        int index = -1;

        IndexIterator(IntFunction<T> item) {
            this.item = item;
        }

        @Override
        public boolean hasNext() {
            return this.index + 1 < size();
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            this.index++;
            return this.item.apply(this.index);
        }

        @Override
        public void remove() {
            // Nothing checks that next() was called first: before any next(), removeAt gets -1,
            // and a second remove() in a row removes the earlier item, whereas the support library
            // throws IllegalStateException in both cases.
            removeAt(this.index);
            this.index--;
        }
    }

    private Map.Entry<K, V> entryAt(int index) {
        final K key = keyAt(index);
        return new AbstractMap.SimpleEntry<K, V>(key, valueAt(index)) {
            @Override
            public V setValue(V value) {
                super.setValue(value);
                return put(key, value);
            }
        };
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return new AbstractSet<Map.Entry<K, V>>() {
            @Override
            public Iterator<Map.Entry<K, V>> iterator() {
                return new IndexIterator<>(ArrayMap.this::entryAt);
            }

            @Override
            public int size() {
                return ArrayMap.this.size();
            }
        };
    }

    @Override
    public Set<K> keySet() {
        return new AbstractSet<K>() {
            @Override
            public Iterator<K> iterator() {
                return new IndexIterator<>(ArrayMap.this::keyAt);
            }

            @Override
            public int size() {
                return ArrayMap.this.size();
            }
        };
    }

    @Override
    public Collection<V> values() {
        return new AbstractCollection<V>() {
            @Override
            public Iterator<V> iterator() {
                return new IndexIterator<>(ArrayMap.this::valueAt);
            }

            @Override
            public int size() {
                return ArrayMap.this.size();
            }
        };
    }
}
