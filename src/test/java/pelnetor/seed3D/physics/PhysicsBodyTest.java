package pelnetor.seed3D.physics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PhysicsBodyTest {
	static final long U = 1L << 20;

	@Test
	public void partialSnapMovesThatFractionOfTheWay() {
		PhysicsBody body = new PhysicsBody();
		// half way to a target 3 units behind on x and half a unit ahead on z
		body.snapPosition(-3 * U, 0, U / 2, U / 2);
		// Starting from the origin, half of -3 is -1.5 and half of 0.5 is 0.25.
		assertEquals(-3 * U / 2, body.position.x);
		assertEquals(U / 4, body.position.z);
	}
}
