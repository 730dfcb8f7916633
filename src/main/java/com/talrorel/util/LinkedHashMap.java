package com.talrorel.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap that keeps its keys in insertion order.
 */
public class LinkedHashMap extends HashMap implements Cloneable {
    
    /**
     * Holds the keys in insertion order and drives the iteration order of keySet() and values().
     */
    private List keys = new LinkedList();
    
    /**
     * Removes all mappings from this map.
     */
    public void clear() {

        super.clear();
        keys.clear();

    }
    
    /**
     * Returns a Set view of the keys contained in this map in the order of insertion.
     * 
     * @return a Set view of the keys contained in this map
     */
    public Set keySet() {
        
        // The order comes from the key list, not from the hash table's bucket order.
        return new KeyListSet(keys);
        
    }

    /**
     * Associates the specified value with the specified key in this map.
     * 
     * @param key the Object key with which the specified value is to be associated
     * @param value the Object value to be associated with the specified key
     */
    public Object put(Object key, Object value) {

        // This is checked before super.put so that replacing a value keeps the key at its first
        // position instead of appending it again.
        boolean present = containsKey(key);
        Object o = super.put(key, value);
        if (!present) {
            keys.add(key);
        }
        return o;

    }
    
    /**
     * Copies all of the mappings from the specified map to this map.
     * 
     * @param m the map to be stored in this map
     */
    public void putAll(Map m) {

        // Each mapping goes through put, so only new keys are appended and each keeps its first
        // position.
        for (Object o : m.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            put(entry.getKey(), entry.getValue());
        }
        
    }
    
    /**
     * Removes the mapping for the specified key from this map if present.
     * 
     * @param key the Object key to be removed
     * @return the previous value associated with the specified key, 
     * or null if there was no mapping for the key
     */
    public Object remove(Object key) {

        boolean present = containsKey(key);
        Object o = super.remove(key);
        // The key list changes when the key was mapped, whatever its value, even null.
        if (present) {
            keys.remove(key);
        }
        return o;

    }
    
    /**
     * Returns a Collection of the values contained in this map in the order of insertion.
     * 
     * @return a Collection of the values contained in this map
     */
    public Collection values() {
        
        /* the list holds the keys in insertion order, so look up each value */
        List values = new LinkedList();
        for (Object key : keys) {
            // Each value is looked up by key, so this costs one hash lookup per entry.
            values.add(get(key));
        }
        return values;
        
    }
    
    /**
     * Returns a shallow copy of this HashMap instance: the keys and values themselves are not cloned.
     * 
     * @return a shallow copy of this map
     */
    public Object clone() {
        
        LinkedHashMap m = (LinkedHashMap)super.clone();
        
        // super.clone() copies the reference to keys. Giving the copy its own list stops later
        // changes to either map from altering the other's order.
        m.keys = new LinkedList(keys);
        
        return m;
        
    }
    
}
