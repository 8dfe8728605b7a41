/*
 * Holds an item count and an ArrayItem array and gives them value semantics, since equals,
 * hashCode and toString all read size and items.
 */
package com.mivorio.dev137436.app246205;

import java.util.Arrays;

public final class ItemArray implements ArrayMarker {
    private static final int DEFAULT_CAPACITY = 10;
    private int capacity;
    private int size;
    private ArrayItem[] items;

    public ItemArray() {
        this(DEFAULT_CAPACITY);
    }

    public ItemArray(int initialCapacity) {
        this.capacity = initialCapacity;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        // Requires the exact same runtime class, so equality stays symmetric.
        if (!getClass().equals(o.getClass())) {
            return false;
        }

        ItemArray other = (ItemArray) o;
        // Size is compared through ObjectUtils and the arrays element by element with
        // Arrays.equals, so two null arrays count as equal.
        return ObjectUtils.equals(this.size, other.size)
                && Arrays.equals(items, other.items);
    }

    @Override
    public final int hashCode() {
        // Size is offset by 851 before hashing, e.g. size 2 feeds 853 together with the items
        // array.
        return HashUtils.hash(size + 851, items);
    }

    @Override
    public final String toString() {
        // Only the first size slots are listed, as index:value, e.g. "...ItemArray{0:a, 1:null}".
        String result = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result += ", ";
            }
            if (items[i] == null) {
                result += i + ":null";
            } else {
                result += i + ":" + items[i].toString();
            }
        }
        result += "}";
        return result;
    }
}
