// Stand-in for the Android support library (not served by Maven Central): SimpleArrayMap, a small map over two parallel lists.
package android.support.v4.util;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps entries in insertion order in two lists and finds keys by a linear equals search, unlike
 * the support SimpleArrayMap, which keeps keys sorted by hash code and binary-searches them, so
 * keyAt and valueAt follow insertion order here.
 */
public class SimpleArrayMap<K, V> {
    final ArrayList<K> mKeys = new ArrayList<>();
    final ArrayList<V> mValues = new ArrayList<>();

    public SimpleArrayMap() {
    }

    /**
     * A missing key gives -1 here, where the real one promises only some negative number.
     */
    public int indexOfKey(Object key) {
        return this.mKeys.indexOf(key);
    }

    public boolean containsKey(Object key) {
        return indexOfKey(key) >= 0;
    }

    public boolean containsValue(Object value) {
        return this.mValues.contains(value);
    }

    public V get(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? this.mValues.get(index) : null;
    }

    public K keyAt(int index) {
        return this.mKeys.get(index);
    }

    public V valueAt(int index) {
        return this.mValues.get(index);
    }

    public V setValueAt(int index, V value) {
        return this.mValues.set(index, value);
    }

    public boolean isEmpty() {
        return this.mKeys.isEmpty();
    }

    public V put(K key, V value) {
        int index = indexOfKey(key);
        if (index >= 0) {
            return this.mValues.set(index, value);
        }
        this.mKeys.add(key);
        this.mValues.add(value);
        return null;
    }

    public void putAll(SimpleArrayMap<? extends K, ? extends V> array) {
        for (int i = 0; i < array.size(); i++) {
            put(array.keyAt(i), array.valueAt(i));
        }
    }

    public V remove(Object key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public V removeAt(int index) {
        this.mKeys.remove(index);
        return this.mValues.remove(index);
    }

    public int size() {
        return this.mKeys.size();
    }

    public void clear() {
        this.mKeys.clear();
        this.mValues.clear();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof SimpleArrayMap) {
            SimpleArrayMap<?, ?> map = (SimpleArrayMap<?, ?>) object;
            if (size() != map.size()) {
                return false;
            }
            for (int i = 0; i < size(); i++) {
                int other = map.indexOfKey(keyAt(i));
                if (other < 0 || !equal(valueAt(i), map.valueAt(other))) {
                    return false;
                }
            }
            return true;
        }
        if (object instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) object;
            if (size() != map.size()) {
                return false;
            }
            for (int i = 0; i < size(); i++) {
                if (!map.containsKey(keyAt(i)) || !equal(valueAt(i), map.get(keyAt(i)))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < size(); i++) {
            K key = keyAt(i);
            V value = valueAt(i);
            result += (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("{");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keyAt(i)).append('=').append(valueAt(i));
        }
        return buffer.append('}').toString();
    }
}
