/*
 * Stand-in for the shrunk support-library map that TarotAppController counts deck entries in:
 * a() gets, b(key, value) puts and b() gives the entries as text, handing on to support's
 * SimpleArrayMap.
 */
package android.support.v4.f;

import android.support.v4.util.SimpleArrayMap;

public class f<K, V> extends SimpleArrayMap<K, V> {

    public V a(Object key) {
        return get(key);
    }

    /** Puts a value; the key is taken as given (TarotAppController's map is typed by String but keyed by the deck's long id). */
    @SuppressWarnings("unchecked")
    public V b(Object key, V value) {
        return put((K) key, value);
    }

    /** The map's entries as text, for logging. */
    public String b() {
        return toString();
    }
}
