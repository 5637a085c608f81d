/*
 * Gives items a default ordering by comparing hash codes; subclasses can override compareToItem
 * with a real key.
 */
package com.nokia.odnp.util;

public abstract class ComparableItem implements Comparable {

    @Override
    public int compareTo(final Object o) {
        return this.compareToItem((ComparableItem) o);
    }

    public int compareToItem(final ComparableItem other) {
        return Integer.compare(this.hashCode(), other.hashCode());
    }

}
