/*
 * Tests ArrayMap against the usual Map behaviour, using raw types. The first test checks that put
 * returns the old value, that a null key works like any other, and that putAll overwrites. It then
 * changes the map through its key, entry and value views and checks that each change reaches the
 * map. The second test fills a map built with 2 with ten keys, removes two from the middle, and
 * checks that every other key still finds its own value.
 */
package util.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ArrayMapTest {

    @Test
    public void mapOperationsAndChangesThroughItsViews() {
        ArrayMap map = new ArrayMap();
        assertNull(map.put("a", 1));
        map.put("b", 2);
        map.put(null, 3);
        // put returns the previous value, 1, and does not add a second "a".
        assertEquals(1, map.put("a", 10));
        assertEquals(10, map.get("a"));
        assertEquals(3, map.get(null));
        assertNull(map.get("z"));
        assertTrue(map.containsKey(null));
        assertTrue(map.containsValue(2));
        // 1 was replaced by 10, so it is no longer among the values.
        assertFalse(map.containsValue(1));

        Map other = new LinkedHashMap();
        other.put("b", 20);
        other.put("c", 30);
        map.putAll(other);
        // The keys are a, b, null and c: "b" was overwritten, not added twice.
        assertEquals(4, map.size());
        assertEquals(20, map.remove("b"));
        assertEquals(3, map.size());

        // Removing through the key iterator must also drop that entry from the map.
        for (Iterator keys = map.keySet().iterator(); keys.hasNext(); ) {
            if ("a".equals(keys.next())) keys.remove();
        }
        assertFalse(map.containsKey("a"));
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            entry.setValue((Integer) entry.getValue() + 1);
        }
        // null's value was 3, plus one from the loop; "c" went from 30 to 31 in the same way.
        assertEquals(4, map.get(null));
        assertTrue(map.values().contains(31));
        assertTrue(map.entrySet().contains(new AbstractMap.SimpleEntry("c", 31)));
        // Entry containment compares the value as well as the key, so the stale value 30 does not
        // match.
        assertFalse(map.entrySet().contains(new AbstractMap.SimpleEntry("c", 30)));
        // Clearing the values view empties the map itself.
        map.values().clear();
        assertTrue(map.isEmpty());
    }

    @Test
    public void removalsInTheMiddleKeepEveryOtherKeyWithItsValue() {
        ArrayMap map = new ArrayMap(2);
        for (int i = 0; i < 10; i++) map.put("k" + i, i);
        map.remove("k4");
        for (Iterator entries = map.entrySet().iterator(); entries.hasNext(); ) {
            if ("k7".equals(((Map.Entry) entries.next()).getKey())) entries.remove();
        }
        assertEquals(8, map.size());
        for (int i = 0; i < 10; i++) {
            // k4 and k7 are gone, and each of the eight others still maps to its own number.
            assertEquals(i == 4 || i == 7 ? null : i, map.get("k" + i));
        }
    }
}
