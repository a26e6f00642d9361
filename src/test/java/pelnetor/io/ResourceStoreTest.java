package pelnetor.io;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Resource bytes and their cache; on plain Java no resource is found, as for a missing one in the game. */
public class ResourceStoreTest {

	@Test
	public void missingResourceLoadsAsNullWithCaching() {
		// Asking with caching on must still give null and must not throw.
		assertNull(ResourceStore.loadBytes("/missing.png", true));
	}
}
