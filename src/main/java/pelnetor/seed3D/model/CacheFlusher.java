/*
 * Drops the static table by swapping in an empty one, asks the runtime to collect garbage, then
 * clears ModelCache the same way.
 */
package pelnetor.seed3D.model;

import java.util.Enumeration;
import java.util.Hashtable;

public final class CacheFlusher {

	public CacheFlusher() {
	}

	public static final void clearCache() {
		for (Enumeration textureEnumeration = cache.elements(); textureEnumeration.hasMoreElements(); textureEnumeration.nextElement());
		cache = new Hashtable();
		System.gc();
		ModelCache.clearCache();
	}

	private static Hashtable cache = new Hashtable();
}
