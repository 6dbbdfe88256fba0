/*
 * Tests ObjectCache, whose entries, as the test names put it, can leave a hard map yet remain in a
 * soft map. With a first constructor argument of 2, the third add pushes one key out of the hard
 * map, yet every key still reads back; removing, adding null and clearing are then checked.
 */
package com.simple.apps.recorder.screen.cache.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ObjectCacheTest {

    @Test
    public void objectsPushedOutOfTheHardMapStayInTheSoftMap() {
        ObjectCache cache = new ObjectCache(2, 0);
        cache.addObjectToCache("a", "A");
        cache.addObjectToCache("b", "B");
        cache.addObjectToCache("c", "C");
        assertEquals("A", cache.getObjectFromCache("a"));
        assertEquals("B", cache.getObjectFromCache("b"));
        assertEquals("C", cache.getObjectFromCache("c"));

        // Removing drops the hard entry; a null object changes nothing.
        cache.removeObjectFromCache("c");
        assertNull(cache.getObjectFromCache("c"));
        cache.addObjectToCache("b", null);
        assertEquals("B", cache.getObjectFromCache("b"));

        cache.clearCache();
        assertNull(cache.getObjectFromCache("a"));
        assertNull(cache.getObjectFromCache("b"));
    }

    @Test
    public void removingAKeyAlsoDropsItsOlderValueInTheSoftMap() {
        ObjectCache cache = new ObjectCache(1, 0);
        cache.addObjectToCache("a", "old");
        cache.addObjectToCache("b", "B");
        cache.addObjectToCache("a", "new");
        // Adding b under a limit of 1 pushed "old" into the soft map, and re-adding a put "new" in
        // the hard map, so removal must drop both values or "old" would come back here.
        cache.removeObjectFromCache("a");
        assertNull(cache.getObjectFromCache("a"));
    }
}
