package com.talrorel.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only Set view over a key list, iterating in the list's order.
 */
class KeyListSet extends AbstractSet {

    /**
     * The map's own list, not a copy, so this view follows later puts and removes.
     */
    private List keys;

    KeyListSet(List keys) {
        this.keys = keys;
    }

    public Iterator iterator() {
        return keys.iterator();
    }

    public int size() {
        return keys.size();
    }
}
