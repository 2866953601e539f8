/*
 * Checks the physics engine directly, without a window: small worlds are built through the
 * helpers, stepped a fixed number of times, then positions, angles, masses or query results are
 * asserted. The world helper clears gravity, so only contacts and joints move the bodies, and
 * tests that want gravity set it again on the returned world. Beyond stepping, it checks point
 * queries after cleanUp, the removal of a body and its joint once the body leaves the world's
 * bounds, contact mass, matrix inversion, polygon mass properties and the two convex hull
 * orderings.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The engine rules the jobs rest on, without a window. World y points down. */
class EngineTest {
	/** A world without gravity holding the bodies; the program refreshes their bounds each frame. */
	private static World world(Body... bodies) {
		// The bounds reach 100 units each way, far beyond every body used here, so no test body
		// leaves them by accident.
		World world = new World(new AABB(-100, -100, 100, 100));
		// Cleared so that bodies move only from contacts and joints; tests that need gravity set
		// it on the returned world.
		world.gravity.setZero();
		for (Body body : bodies) world.addBody(body);
		return world;
	}

	private static void step(World world, int steps) {
		for (int i = 0; i < steps; i++) world.step();
	}

	private static BoxShape box(float x, float y, float size, boolean isStatic) {
		// A square of side size centred at (x, y) with angle 0; a static one serves as an
		// immovable obstacle.
		return new BoxShape(x, y, size, size, 0, isStatic);
	}

	@Test
	void overlappingCirclesAndPolygonsArePushedApartAndSeparatedOnesLeftAlone() {
		// Radius 1 circles 1.5 apart overlap by 0.5; after five steps each must have moved outward
		// past its start by more than 0.01.
		CircleBody left = new CircleBody(0, 0, 1, 0, false), right = new CircleBody(1.5f, 0, 1, 0, false);
		step(world(left, right), 5);
		assertTrue(left.position.x < -0.01f && right.position.x > 1.51f, "circle-circle");

		// The static box spans y from -1 to 1, so a radius 0.5 circle at y -1.3 sinks 0.3 into its
		// top face and must be pushed straight up, leaving x at 0.
		CircleBody onFace = new CircleBody(0, -1.3f, 0.5f, 0, false);
		step(world(box(0, 0, 2, true), onFace), 5);
		assertTrue(onFace.position.y < -1.31f, "circle on a polygon's face");
		assertEquals(0f, onFace.position.x, 1e-3);

		// The centre (1.25, -1.25) lies beyond both faces that meet at the corner (1, -1), but
		// only about 0.354 from that corner, inside the radius, so the push runs diagonally away
		// from the vertex.
		CircleBody atVertex = new CircleBody(1.25f, -1.25f, 0.5f, 0, false);
		step(world(atVertex, box(0, 0, 2, true)), 5);
		assertTrue(atVertex.position.x > 1.26f && atVertex.position.y < -1.26f, "circle at a vertex");

		// The centre at x 0.7 lies inside the box, 0.3 from its right face at x 1, the nearest of
		// the four, so it is pushed in +x. Across these cases the static box is added both before
		// and after the circle.
		CircleBody inside = new CircleBody(0.7f, 0, 0.2f, 0, false);
		step(world(box(0, 0, 2, true), inside), 5);
		assertTrue(inside.position.x > 0.71f, "circle centre inside, pushed out by the nearest face");

		// Unit boxes 0.9 apart overlap by 0.1 in x.
		BoxShape a = box(0, 0, 1, false), b = box(0.9f, 0, 1, false);
		step(world(a, b), 5);
		assertTrue(a.position.x < -0.01f && b.position.x > 0.91f, "overlapping polygons");

		// The diamond's corners lie 0.707 from its centre, so its bounds reach down to 1.1 - 0.707
		// = 0.393 and overlap the square's (up to 0.5), while the shapes stay apart; the unchanged
		// positions and zero speed show that overlapping bounds alone cause no response.
		BoxShape square = box(0, 0, 1, false), diamond = new BoxShape(1.1f, 1.1f, 1, 1, (float) Math.PI / 4, false);
		assertTrue(square.bounds.overlaps(diamond.bounds));
		step(world(square, diamond), 5);
		assertEquals(0f, square.position.x);
		assertEquals(1.1f, diamond.position.x);
		assertEquals(0f, diamond.velocity.length(), "separated polygons");
	}

	@Test
	void pointQueriesFindBodiesStrictlyInside() {
		BoxShape box = box(0, 0, 2, false);
		CircleBody circle = new CircleBody(3, 0, 0.5f, 0, false);
		World world = world(box, circle, new BoxShape(10, 10, 1, 1, (float) Math.PI / 4, false));
		world.cleanUp();
		world.cleanUp(); // a turned polygon beside the box must not turn it
		assertArrayEquals(new Body[] {box}, world.bodiesAt(0.5f, 0.5f));
		assertArrayEquals(new Body[] {circle}, world.bodiesAt(3, 0.4f));
		// Only points strictly inside count: x 1 is on the box's right face and (3, 0.5) is
		// exactly on the circle's rim.
		assertEquals(0, world.bodiesAt(1, 0).length, "on a polygon's edge");
		assertEquals(0, world.bodiesAt(3, 0.5f).length, "on a circle's rim");
		assertEquals(0, world.bodiesAt(2, 0).length, "between them");
		// A point 0.05 in from both faces next to a corner is still inside.
		assertEquals(1, world.bodiesAt(0.95f, -0.95f).length, "a corner of the box");
		BoxShape pin = box(3, 0, 0.4f, true);
		world = world(box, circle, pin);
		world.cleanUp();
		// The small static box at (3, 0) overlaps the circle, so a point inside both yields both,
		// in the order they were added.
		assertArrayEquals(new Body[] {circle, pin}, world.bodiesAt(3, 0.1f), "all, in world order");
		// containsPoint is checked on its own: (3.3, 0.3) is about 0.424 from the circle's centre,
		// inside radius 0.5, while (3.4, 0.4) is about 0.566 away, outside.
		assertTrue(World.containsPoint(0.9f, -0.9f, box));
		assertFalse(World.containsPoint(1.1f, 0, box));
		assertTrue(World.containsPoint(3.3f, 0.3f, circle));
		assertFalse(World.containsPoint(3.4f, 0.4f, circle));
	}

	@Test
	void aBodyLeavingTheWorldGoesWithItsJoints() {
		// The circle starts 0.5 inside the world's bound at y 10 with a drag joint attached, and
		// this world keeps its default gravity; five steps must not carry it out.
		CircleBody leaving = new CircleBody(0, 9.5f, 0.1f, 0, false);
		World world = new World(new AABB(-10, -10, 10, 10));
		world.addBody(leaving);
		world.addJoint(new MouseJoint(leaving, 0, 9.5f));
		step(world, 5);
		assertEquals(1, world.getBodies().length, "still inside");
		// Moving it to y 20, well past the bound, must remove both the body and its joint within
		// two steps.
		leaving.position.y = 20;
		step(world, 2);
		assertEquals(0, world.getBodies().length);
		assertEquals(0, world.getJoints().length);
	}

	/**
	 * The world position of a body-local anchor: rotated by the body's transform, then shifted by
	 * its position.
	 */
	private static Vector2D anchor(Body body, Vector2D local) {
		return body.transform.multiply(local).add(body.position);
	}

	@Test
	void jointsHoldTheirAnchors() {
		// The bar of length 1 is pinned at its left end to a static circle at the origin, so both
		// anchors meet at world (-0.5, 0); under gravity the bar must swing past 0.3 radians while
		// that anchor stays at the pin.
		BoxShape swinging = new BoxShape(0, 0, 1, 0.2f, 0, false);
		RevoluteJoint hinge = new RevoluteJoint(new CircleBody(0, 0, 1, 0, true), swinging, -0.5f, 0, -0.5f, 0);
		World world = world(swinging);
		world.gravity.set(0, 9.80665f);
		world.addJoint(hinge);
		step(world, 30);
		assertTrue(swinging.angle > 0.3f, "swinging down about the pin");
		assertEquals(-0.5f, anchor(swinging, hinge.anchorB).x, 0.02);
		assertEquals(0f, anchor(swinging, hinge.anchorB).y, 0.02);

		// The wall's right face at x 0.5 meets the arm's left end; the hinge must hold the arm at
		// its starting angle 0 rather than let it droop.
		BoxShape wall = box(0, 0, 1, true), arm = new BoxShape(1, 0, 1, 0.2f, 0, false);
		HingeJoint fixed = new HingeJoint(wall, arm, 0.5f, 0, -0.5f, 0);
		world = world(wall, arm);
		world.gravity.set(0, 9.80665f);
		world.addJoint(fixed);
		step(world, 30);
		assertEquals(0f, arm.angle, 0.05, "the arm keeps its angle to the wall");
		assertEquals(0.5f, anchor(arm, fixed.anchorB).x, 0.02);
		assertEquals(0f, anchor(arm, fixed.anchorB).y, 0.02);

		// The spring pulls the box's point (0.1, 0) towards world (2, 1); after 120 steps without
		// gravity that point must have settled there.
		BoxShape pulled = box(0, 0, 0.5f, false);
		MouseJoint spring = new MouseJoint(pulled, 0.1f, 0);
		spring.worldAnchorB.set(2, 1);
		world = world(pulled);
		world.addJoint(spring);
		step(world, 120);
		assertEquals(2f, anchor(pulled, spring.anchorA).x, 0.05);
		assertEquals(1f, anchor(pulled, spring.anchorA).y, 0.05);
	}

	@Test
	void aFreshContactPointTakesItsMassAlongItsOwnTangent() {
		BoxShape box = box(0, 0, 1, false);
		Manifold corner = new Manifold();
		corner.normal.set(0, 1);
		corner.point.set(0.5f, 0.5f);
		// The partner is static, so its inverse mass and inertia, both zero as the mass test
		// shows, add nothing to the expected value.
		new ContactPair(box, box(0, 1, 1, true)).prepareContacts(new Manifold[] {corner}, 1);
		// Along the tangent (1, 0) the corner's lever arm is its height, 0.5.
		assertEquals(1 / (box.invMass + box.invInertia * 0.25f), corner.tangentMass, 1e-5);
	}

	@Test
	void matrixInverseUndoesTheMatrixAndASingularOneGivesZero() {
		// The matrix (2 1; 1 3) has determinant 5, so it has an inverse; mapping (1.5, -2) through
		// the matrix and then the inverse must return it.
		Mat22 matrix = new Mat22(2, 1, 1, 3), inverse = new Mat22(2, 1, 1, 3);
		inverse.invert();
		Vector2D back = inverse.multiply(matrix.multiply(new Vector2D(1.5f, -2)));
		assertEquals(1.5f, back.x, 1e-5);
		assertEquals(-2f, back.y, 1e-5);
		// The matrix (1 2; 2 4) has determinant 0; after invert it must map (3, 5) to the zero
		// vector.
		Mat22 singular = new Mat22(1, 2, 2, 4);
		singular.invert();
		assertEquals(0f, singular.multiply(new Vector2D(3, 5)).length());
	}

	@Test
	void polygonMassComesFromItsAreaCentroidAndDensity() {
		// The right triangle (0,0), (3,0), (0,3) has area 4.5, equal to the expected mass, and its
		// centroid is the vertex mean (1, 1), which becomes the body's position.
		PolygonShape triangle = new PolygonShape(new float[] {0, 3, 0}, new float[] {0, 0, 3}, false);
		assertEquals(4.5f, triangle.mass, 1e-4);
		assertEquals(1f, triangle.position.x, 1e-5);
		assertEquals(1f, triangle.position.y, 1e-5);
		// The same triangle listed in the opposite order must give the same mass.
		PolygonShape clockwise = new PolygonShape(new float[] {0, 0, 3}, new float[] {0, 3, 0}, false);
		assertEquals(4.5f, clockwise.mass, 1e-4, "clockwise vertices are turned round");
		assertTrue(clockwise.normals[0].dot(clockwise.localVertices[0]) > 0, "normals point out");
		// A 2 by 1 box has area 2 and mass 2, and inertia 2 × (4 + 1) / 12 ≈ 0.833.
		BoxShape box = new BoxShape(3, 4, 2, 1, 0, false);
		assertEquals(2f, box.mass, 1e-5);
		assertEquals(2 * (4 + 1) / 12f, box.inertia, 1e-5, "m(w² + h²)/12");
		// The mass becomes 2 × area 2 = 4, so the argument acts like a density; invMass follows as
		// 0.25.
		box.setMass(2);
		assertEquals(4f, box.mass, 1e-5);
		assertEquals(0.25f, box.invMass, 1e-6);
		BoxShape fixed = new BoxShape(3, 4, 2, 1, 0, true);
		assertEquals(0f, fixed.mass);
		assertEquals(0f, fixed.invMass);
		assertEquals(0f, fixed.invInertia);
	}

	@Test
	void convexHullKeepsTheOuterPointsAndBreaksTiesByIndex() {
		// (0,0), (1,0) and (2,0) are collinear along the bottom and (1,1) lies inside; the forward
		// hull keeps the collinear midpoint and the reverse one drops it, and both start at index
		// 0.
		Vector2D[] points = {new Vector2D(0, 0), new Vector2D(1, 0), new Vector2D(2, 0), new Vector2D(2, 2),
				new Vector2D(1, 1), new Vector2D(0, 2)};
		Vector2D[] forward = Physics.convexHull(points, points.length);
		Vector2D[] reverse = Physics.convexHullReverse(points, points.length);
		assertArrayEquals(new Vector2D[] {points[0], points[1], points[2], points[3], points[5]}, forward);
		assertArrayEquals(new Vector2D[] {points[0], points[2], points[3], points[5]}, reverse);
	}
}
