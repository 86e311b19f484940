// Small stand-in for the Android support library class ArraySet,
// written for this project. Backed by a LinkedHashSet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class ArraySet<E> extends AbstractSet<E> {

    private final LinkedHashSet<E> items = new LinkedHashSet<>();

    @Override
    public boolean add(E e) {
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        // Insertion order here; the support ArraySet iterates in hash order.
        return items.iterator();
    }
}
