import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The host page's loadData call, in a window of its own: a file load turns the data panel off. */
class LoadDataTest extends WindowTest {
	@Test
	void aSlotNumberLoadsItsFileAndANonNumberLoadsNothing() {
		assertEquals("OK", d.physics.loadData("1"));
		PhysicsDriver.await(() -> d.physics.bodies.length == 3, "data/1.dat loaded");
		assertTrue(d.physics.bodies[2] instanceof CircleBody);
		Joint pin = d.physics.world.getJoints()[0];
		assertSame(d.physics.bodies[1], pin.bodyB);
		assertTrue(pin.bodyA.isStatic, "the box pinned to the world");
		d.key('b');
		d.drag(1, 100, 100, 140, 140);
		assertEquals(4, d.physics.bodies.length);
		assertEquals("NG", d.physics.loadData("abc"));
		d.frames(5);
		assertEquals(4, d.physics.bodies.length, "nothing reloaded");
		d.physics.dataArea.setText(" x \n ");
		assertEquals("OK", d.physics.loadData("-1"));
		d.frames(5);
		assertEquals(4, d.physics.bodies.length, "blank text loads nothing and the game goes on");
	}
}
