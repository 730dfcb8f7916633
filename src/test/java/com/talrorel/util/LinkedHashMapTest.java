/*
 * Checks two behaviours of the project's LinkedHashMap: re-adding a key through putAll keeps its
 * first position but takes the new value, and removing a key whose value is null drops it from
 * both keySet and the values list.
 */
package com.talrorel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LinkedHashMapTest {

    @Test
    void putAllKeepsEachKeyOnceInItsFirstPlace() {
        LinkedHashMap map = new LinkedHashMap();
        map.put("a", 1);
        map.putAll(Map.of("b", 2));
        // Re-adding "a" replaces 1 with 3 but leaves "a" ahead of "b". values() is compared as a
        // List, so its order is checked too.
        map.putAll(Map.of("a", 3));
        assertEquals(List.of("a", "b"), List.copyOf(map.keySet()));
        assertEquals(List.of(3, 2), map.values());
    }

    @Test
    void removingAKeyMappedToNullTakesItOut() {
        LinkedHashMap map = new LinkedHashMap();
        map.put("a", null);
        map.put("b", 2);
        map.remove("a");
        assertEquals(List.of("b"), List.copyOf(map.keySet()));
        assertEquals(List.of(2), map.values());
    }
}
