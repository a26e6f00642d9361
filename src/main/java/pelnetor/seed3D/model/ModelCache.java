/*
 * Drops its static table by swapping in a new empty one, then asks the runtime for a garbage
 * collection pass.
 */
package pelnetor.seed3D.model;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ModelCache {

	public ModelCache() {
	}

	public static final void clearCache() {
		for (Enumeration modelEnumeration = cache.elements(); modelEnumeration.hasMoreElements(); modelEnumeration.nextElement());
		cache = new Hashtable();
		System.gc();
	}

	private static Hashtable cache = new Hashtable();
}
