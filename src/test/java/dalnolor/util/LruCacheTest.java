/*
 * Stores a costed entry, waits 5 ms until get reads it as gone, then checks that two plain puts
 * both stay retrievable in a cache of size 2.
 */
package dalnolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The font and image caches' size accounting. */
public class LruCacheTest {

	@Test
	public void expiredEntryGivesItsCostBack() throws InterruptedException {
		LruCache cache = new LruCache(2, -1);
		cache.putWithCost("old", "x", 1, 1);
		Thread.sleep(5);
		assertNull(cache.get("old"));
		cache.put("a", "A");
		cache.put("b", "B");
		assertEquals("A", cache.get("a"));
		assertEquals("B", cache.get("b"));
	}
}
