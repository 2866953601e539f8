/*
 * Drives the whole program through PhysicsDriver, one test per user job: starting, running and
 * stopping, each drawing tool, each joint tool, the body tools, the option columns, the data
 * panel, zoom and pan, and reset. Each test uses the driver d from WindowTest, mostly makes bodies
 * through the box helper, then asserts on the published body array, the world's joints, the view
 * fields or the pixels of a painted frame. Conditions that depend on the game thread are polled
 * with PhysicsDriver.await rather than checked once.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * One test a job of the program, each driven through the window as a user drives it. At scale
 * 100 the screen point (256, 208) is the world origin, and 100 px are one world unit.
 */
class JobsTest extends WindowTest {
	/**
	 * Selects the box tool with 'b' and drags with button 1 between the two screen corners; the
	 * new body is the last one in the array, once the count is shown to have grown by one.
	 */
	private Body box(int x1, int y1, int x2, int y2) {
		d.key('b');
		int count = d.physics.bodies.length;
		d.drag(1, x1, y1, x2, y2);
		assertEquals(count + 1, d.physics.bodies.length, "the box tool made a box");
		return d.last();
	}

	private Joint[] joints() {
		return d.physics.world.getJoints();
	}

	/**
	 * Drops the alpha byte so that colours compare as 0xRRGGBB.
	 */
	private static int rgb(BufferedImage image, int x, int y) {
		return image.getRGB(x, y) & 0xffffff;
	}

	private boolean contains(Body body) {
		return Arrays.asList(d.physics.bodies).contains(body);
	}

	@Test
	void startShowsTheStaticGroundAndTheToolbar() {
		Body[] bodies = d.physics.bodies;
		assertEquals(1, bodies.length);
		Body ground = bodies[0];
		assertTrue(ground instanceof PolygonShape && ground.isStatic);
		// The ground is 7 by 0.4 units centred at (0, 1.2), covering screen y 308 to 348, so pixel
		// (100, 320), world (-1.56, 1.12), falls on it.
		assertEquals(0f, ground.position.x, 1e-4);
		assertEquals(1.2f, ground.position.y, 1e-4);
		assertEquals(7f, ground.bounds.maxX - ground.bounds.minX, 1e-4);
		assertEquals(0.4f, ground.bounds.maxY - ground.bounds.minY, 1e-4);
		int groundColor = ground.color.getRGB() & 0xffffff;
		// Polled until all four pixels match instead of being checked once.
		PhysicsDriver.await(() -> {
			BufferedImage frame = d.frame();
			// an empty toolbar slot, the green run triangle, the sky and the ground
			return rgb(frame, 250, 2) == 0x686868 && rgb(frame, 10, 16) == 0x20c020
					&& rgb(frame, 400, 200) == 0x9bbeff && rgb(frame, 100, 320) == groundColor;
		}, "the toolbar and the ground drawn");
	}

	@Test
	void bodiesMoveOnlyWhileRunningBySpaceOrTheFirstButton() {
		Body box = box(200, 100, 240, 140);
		float y = box.position.y;
		// Frames keep being published while stopped, so five frames without a change show the
		// world is not stepping.
		d.frames(5);
		assertEquals(y, box.position.y, "stopped at start");
		d.toggleRunning();
		PhysicsDriver.await(() -> box.position.y > y + 0.05f, "falling after space");
		d.toggleRunning();
		float stoppedY = box.position.y;
		d.frames(5);
		assertEquals(stoppedY, box.position.y, "stopped by space");
		// (16, 16) is the centre of toolbar slot 0, the run button; a second click stops the world
		// again.
		d.click(16, 16);
		PhysicsDriver.await(() -> box.position.y > stoppedY + 0.05f, "falling after the run button");
		d.click(16, 16);
		float stoppedAgainY = box.position.y;
		d.frames(5);
		assertEquals(stoppedAgainY, box.position.y, "stopped by the run button");
	}

	@Test
	void boxToolMakesABoxOfTheDraggedSizeAndNoneFromATinyDrag() {
		// The 60 by 50 px drag gives a 0.6 by 0.5 box centred at screen (230, 175), world (-0.26,
		// -0.33); the tolerances allow about a pixel either way.
		Body box = box(200, 150, 260, 200);
		assertTrue(box instanceof BoxShape);
		assertEquals(0.6f, box.bounds.maxX - box.bounds.minX, 0.011);
		assertEquals(0.5f, box.bounds.maxY - box.bounds.minY, 0.011);
		assertEquals(-0.26f, box.position.x, 0.006);
		assertEquals(-0.33f, box.position.y, 0.006);
		// A drag 4 px wide is refused even though it is 50 px tall.
		d.drag(1, 300, 150, 304, 200);
		assertEquals(2, d.physics.bodies.length, "a 4 px wide drag makes no box");
	}

	@Test
	void circleToolMakesACircleOfTheDraggedRadiusAndNoneFromATinyDrag() {
		d.key('c');
		// The circle is centred where the drag starts, (300, 150) or world (0.44, -0.58), and its
		// radius is the drag's length: a 30-40-50 triangle, so 50 px or 0.5 units.
		d.drag(1, 300, 150, 330, 190);
		assertEquals(2, d.physics.bodies.length);
		CircleBody circle = (CircleBody) d.last();
		assertEquals(0.5f, circle.radius, 0.006);
		assertEquals(0.44f, circle.position.x, 1e-4);
		assertEquals(-0.58f, circle.position.y, 1e-4);
		// A 2 by 1 px drag gives a radius of √5 ≈ 2.2 px, too small.
		d.drag(1, 100, 100, 102, 101);
		assertEquals(2, d.physics.bodies.length, "a 2.2 px radius makes no circle");
	}

	@Test
	void polygonToolMakesAConvexPolygonFromAClosedOutlineOnly() {
		d.key('p');
		// The outline runs round a 70 px square and ends at (154, 106), about 7.2 px from its
		// start at (150, 100), which counts as closed.
		d.move(150, 100);
		d.press(1);
		d.dragTo(220, 100);
		d.dragTo(220, 170);
		d.dragTo(150, 170);
		d.dragTo(154, 106);
		d.release(1);
		assertEquals(2, d.physics.bodies.length, "an outline closed near its start");
		PolygonShape polygon = (PolygonShape) d.last();
		assertFalse(polygon.isStatic);
		// The square outline gives 0.7 by 0.7 units; the loop then requires every turn from one
		// edge to the next to have a cross product of the same sign, allowing a small rounding
		// error below zero.
		assertEquals(0.7f, polygon.bounds.maxX - polygon.bounds.minX, 0.02);
		assertEquals(0.7f, polygon.bounds.maxY - polygon.bounds.minY, 0.02);
		Vector2D[] v = polygon.worldVertices;
		for (int i = 0; i < v.length; i++) {
			Vector2D edge = v[(i + 1) % v.length].sub(v[i]);
			Vector2D next = v[(i + 2) % v.length].sub(v[(i + 1) % v.length]);
			assertTrue(edge.cross(next) > -1e-4f, "convex, turning one way at vertex " + i);
		}
		// World (-0.71, -0.73) is screen (185, 135), inside the drawn square.
		assertSame(polygon, d.physics.world.bodiesAt(-0.71f, -0.73f)[0], "its inside is found");
		// This path stops at (380, 170), about 106 px from its start at (300, 100), so it makes no
		// polygon.
		d.move(300, 100);
		d.press(1);
		d.dragTo(380, 100);
		d.dragTo(380, 170);
		d.release(1);
		assertEquals(2, d.physics.bodies.length, "an outline released far from its start");
	}

	@Test
	void hingeJoinsTwoBodiesPinsOneAndRefusesASecondOnThePair() {
		// Box a covers screen (150..250, 100..200) and b (200..300, 150..250); they overlap in
		// (200..250, 150..200).
		Body a = box(150, 100, 250, 200);
		Body b = box(200, 150, 300, 250);
		d.key('h');
		// A click over both bodies hinges a as bodyA to b as bodyB, without a motor.
		d.click(225, 175);
		Joint[] joints = joints();
		assertEquals(1, joints.length);
		RevoluteJoint hinge = (RevoluteJoint) joints[0];
		assertSame(a, hinge.bodyA);
		assertSame(b, hinge.bodyB);
		assertFalse(hinge.enableMotor);
		// (230, 180) is over the same pair, so no second hinge is added.
		d.click(230, 180);
		assertEquals(1, joints().length, "a second hinge on the same pair");
		// (160, 110) lies over a alone; the new hinge's bodyA is static and absent from the
		// scene's body array, and a is its bodyB.
		d.click(160, 110);
		joints = joints();
		assertEquals(2, joints.length);
		assertSame(a, joints[1].bodyB);
		assertTrue(joints[1].bodyA.isStatic && !contains(joints[1].bodyA), "pinned to the world");
	}

	@Test
	void motorHingeTurnsThePinnedBodyAndShiftTurnsItTheOtherWay() {
		Body box = box(200, 100, 280, 140);
		d.key('t');
		// The click at the box's centre lies over the box alone, so, as with a plain hinge over
		// one body, the motor joint is pinned to the world.
		d.click(240, 120);
		assertTrue(((RevoluteJoint) joints()[0]).enableMotor);
		d.toggleRunning();
		PhysicsDriver.await(() -> box.angle > 1f, "turning one way");
		d.reset();
		Body other = box(200, 100, 280, 140);
		d.key('t');
		// Shift is held through the click and released after it; the motor then turns the box to a
		// negative angle instead.
		d.keyDown(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		d.click(240, 120);
		d.keyUp(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		d.toggleRunning();
		PhysicsDriver.await(() -> other.angle < -1f, "turning the other way");
	}

	@Test
	void fixateHingeKeepsTheRelativeAngleOfTwoBodiesAndNeedsTwo() {
		Body a = box(150, 100, 250, 200);
		Body b = box(200, 150, 300, 250);
		d.key('x');
		// The click at (160, 110) is over a alone and adds nothing: a fixate hinge needs two
		// bodies.
		d.click(160, 110);
		assertEquals(0, joints().length, "over one body");
		d.click(225, 175);
		Joint[] joints = joints();
		assertEquals(1, joints.length);
		assertEquals(JointType.JOINT_FIXATE, joints[0].jointType);
		// b lands first; a, whose centre lies beside the hinge, would turn about a plain hinge
		d.toggleRunning();
		// Waits until b has fallen past y 0.4, then lets 40 more frames pass before comparing the
		// angles.
		PhysicsDriver.await(() -> b.position.y > 0.4f, "landing");
		d.frames(40);
		assertEquals(0f, b.angle - a.angle, 0.05f);
	}

	@Test
	void dragSpringPullsTheBodyToThePointerAndGoesOnRelease() {
		Body box = box(200, 100, 260, 140);
		float y = box.position.y;
		d.key('d');
		d.move(230, 120);
		// The drag joint exists as soon as button 1 is pressed over the box, before the world
		// runs.
		d.press(1);
		assertEquals(JointType.JOINT_DRAG, joints()[0].jointType);
		d.toggleRunning();
		// Moving the pointer 80 px up must lift the box more than 0.4 units against gravity.
		d.dragTo(230, 40);
		PhysicsDriver.await(() -> box.position.y < y - 0.4f, "pulled up against gravity");
		d.release(1);
		// The joint's removal is awaited, as it shows only on a later frame.
		PhysicsDriver.await(() -> joints().length == 0, "the spring gone");
	}

	@Test
	void moveShiftsTheBodyByTheDrag() {
		Body box = box(200, 100, 260, 140);
		float x = box.position.x, y = box.position.y;
		d.key('m');
		// The 50 by 30 px drag moves the box 0.5 and 0.3 units while stopped, and isFixed must be
		// false after the release.
		d.drag(1, 230, 120, 280, 150);
		assertEquals(x + 0.5f, box.position.x, 1e-3);
		assertEquals(y + 0.3f, box.position.y, 1e-3);
		assertFalse(box.isFixed, "handed back on release");
	}

	@Test
	void rotateTurnsAboutTheCentreOrAboutTheOnlyJoint() {
		Body box = box(200, 100, 260, 140);
		d.key('r');
		// The pointer goes from 20 px right of the centre (230, 120) to 20 px below it, a quarter
		// turn, π/2 in this y-down view; the centre stays at x -0.26.
		d.drag(1, 250, 120, 230, 140);
		assertEquals(Math.PI / 2, box.angle, 0.05);
		assertEquals(-0.26f, box.position.x, 1e-3);
		d.reset();
		Body pinned = box(200, 100, 260, 140);
		d.key('h');
		// With one hinge at (210, 120), world (-0.46, -0.88), the same drag turns the box about
		// the hinge, so the hinge's anchor on the box stays at that point.
		d.click(210, 120);
		Joint pin = joints()[0];
		d.key('r');
		d.drag(1, 250, 120, 230, 140);
		assertTrue(Math.abs(pinned.angle) > 0.3f, "turned");
		Vector2D anchor = pinned.transform.multiply(pin.anchorB).add(pinned.position);
		assertEquals(-0.46f, anchor.x, 0.01);
		assertEquals(-0.88f, anchor.y, 0.01);
	}

	@Test
	void fixateTogglesStatic() {
		Body box = box(200, 100, 260, 140);
		float y = box.position.y;
		d.key('f');
		// The first click makes the box static with zero inverse mass; the second makes it dynamic
		// again with mass 0.6 × 0.4 = 0.24, matching the box test's density.
		d.click(230, 120);
		assertTrue(box.isStatic);
		assertEquals(0f, box.invMass);
		d.toggleRunning();
		d.frames(10);
		assertEquals(y, box.position.y, "a static body stays");
		d.click(230, 120);
		assertFalse(box.isStatic);
		assertEquals(0.24f, box.mass, 1e-3);
		PhysicsDriver.await(() -> box.position.y > y + 0.05f, "falling again");
	}

	@Test
	void eraseRemovesAJointAtItsMarkerOrElseTheBody() {
		Body a = box(150, 100, 250, 200);
		Body b = box(200, 150, 300, 250);
		d.key('h');
		d.click(225, 175);
		d.key('e');
		// The click lands on the hinge's marker at (225, 175) and removes only the joint; the
		// later click at (160, 110) finds no joint and erases body a.
		d.click(225, 175);
		PhysicsDriver.await(() -> joints().length == 0, "the joint erased");
		assertTrue(contains(a) && contains(b), "both bodies stay");
		d.click(160, 110);
		PhysicsDriver.await(() -> !contains(a), "the body erased");
		assertTrue(contains(b));
	}

	@Test
	void cloneAddsACopyThatFollowsThePointer() {
		Body box = box(200, 100, 260, 140);
		d.key('l');
		// Cloning the body under (230, 120) and dragging 100 px right leaves the copy 1 unit right
		// of the original, which stays put, with the same mass, collidable and not fixed.
		d.drag(1, 230, 120, 330, 120);
		assertEquals(3, d.physics.bodies.length);
		Body clone = d.last();
		assertNotSame(box, clone);
		assertEquals(-0.26f, box.position.x, 1e-4);
		assertEquals(box.position.x + 1f, clone.position.x, 1e-3);
		assertEquals(box.position.y, clone.position.y, 1e-3);
		assertEquals(box.mass, clone.mass, 1e-5);
		assertFalse(clone.isFixed);
		assertTrue(clone.collidable);
	}

	@Test
	void chaseFollowsTheBodyUntilTheTrashBox() {
		box(200, 100, 260, 140);
		d.key('a');
		d.click(230, 120);
		// The chase shows as the orange pixel at (1, 200) on the frame's left edge.
		PhysicsDriver.await(() -> rgb(d.frame(), 1, 200) == 0xff8040, "the chase frame");
		float offsetY = d.physics.offsetY;
		d.toggleRunning();
		// Running the world must move offsetY by more than 20 px as the view follows the fall.
		PhysicsDriver.await(() -> d.physics.offsetY > offsetY + 20, "the view following the fall");
		d.toggleRunning();
		// (496, 42) is the trash box of the test's name; clicking it ends the chase and the orange
		// frame goes.
		d.click(496, 42);
		PhysicsDriver.await(() -> rgb(d.frame(), 1, 200) != 0xff8040, "the chase ended");
	}

	@Test
	void gravityOptionSwitchesGravityOffAndOn() {
		// Slot 3, row 4 toggles gravity: off, it is saved as gravity,false and a box floats
		// through ten running frames.
		d.option(3, 4);
		assertEquals(0f, d.physics.world.gravity.y);
		assertTrue(d.physics.toSaveString().contains("gravity,false"));
		Body box = box(200, 100, 260, 140);
		float y = box.position.y;
		d.toggleRunning();
		d.frames(10);
		assertEquals(y, box.position.y, "floating");
		d.toggleRunning();
		d.option(3, 4);
		// The same option restores the standard 9.80665.
		assertEquals(9.80665f, d.physics.world.gravity.y);
		d.toggleRunning();
		PhysicsDriver.await(() -> box.position.y > y + 0.05f, "falling");
	}

	@Test
	void themesRepaintTheSceneAndAreSaved() {
		int ground = d.physics.bodies[0].color.getRGB() & 0xffffff;
		// Each entry holds the option row, the theme letter in the save text, the sky pixel and
		// the ground pixel; the last one returns to the colourful theme and the ground's own
		// colour.
		int[][] themes = {{1, 's', 0x9bbeff, 0xd0d0d0}, {2, 'd', 0x000000, 0x103010}, {0, 'c', 0x9bbeff, ground}};
		for (int[] theme : themes) {
			d.option(4, theme[0]);
			assertTrue(d.physics.toSaveString().contains("theme," + (char) theme[1]));
			PhysicsDriver.await(() -> {
				BufferedImage frame = d.frame();
				return rgb(frame, 400, 200) == theme[2] && rgb(frame, 100, 320) == theme[3];
			}, "theme " + (char) theme[1] + " painted");
		}
	}

	/**
	 * Counts the distinct colours in a square of side 2r + 1 around a point; blended edges give
	 * many, hard edges few.
	 */
	private static int colorsAround(BufferedImage frame, int cx, int cy, int r) {
		Set<Integer> colors = new HashSet<>();
		for (int x = cx - r; x <= cx + r; x++) {
			for (int y = cy - r; y <= cy + r; y++) colors.add(rgb(frame, x, y));
		}
		return colors.size();
	}

	@Test
	void qualitySwitchesAntiAliasing() {
		d.key('c');
		// The 40 px circle centred at (256, 150) lies wholly inside the 89 px square sampled
		// around it, with a rim of background.
		d.drag(1, 256, 150, 296, 150);
		int fill = d.last().color.getRGB() & 0xffffff;
		PhysicsDriver.await(() -> colorsAround(d.frame(), 256, 150, 44) > 8, "blended edges");
		// Slot 5, row 3 toggles the quality: without blending the square holds at most three
		// colours and (256, 140) shows the plain fill.
		d.option(5, 3);
		PhysicsDriver.await(() -> {
			BufferedImage frame = d.frame();
			return rgb(frame, 256, 140) == fill && colorsAround(frame, 256, 150, 44) <= 3;
		}, "hard edges");
		d.option(5, 3);
		PhysicsDriver.await(() -> colorsAround(d.frame(), 256, 150, 44) > 8, "blended edges again");
	}

	@Test
	void quickLoadRestoresTheQuickSaveAndNothingBeforeOne() {
		Body box = box(200, 100, 260, 140);
		// Slot 5, row 1 is quick load and row 0 quick save; loading before any save leaves the
		// same box object in place.
		d.option(5, 1);
		assertSame(box, d.physics.bodies[1], "no quick save yet");
		d.option(5, 0);
		String saved = d.physics.toSaveString();
		d.key('m');
		d.drag(1, 230, 120, 330, 160);
		d.option(5, 1);
		// After the box is moved away, quick load rebuilds the scene with new objects, the box
		// back at x -0.26 and the text equal to the saved one.
		PhysicsDriver.await(() -> d.physics.bodies[1] != box, "the scene rebuilt");
		assertEquals(2, d.physics.bodies.length);
		assertEquals(-0.26f, d.physics.bodies[1].position.x, 1e-4);
		assertEquals(saved, d.physics.toSaveString());
	}

	@Test
	void dataPanelSavesLoadsRefusesAChangedTextAndCloses() {
		Physics physics = d.physics;
		Body box = box(200, 100, 260, 140);
		// Slot 5 at x 176 and its row 2 at y 112 open the data panel; its buttons are then worked
		// by calling their listeners.
		d.click(176, 16);
		d.click(176, 112);
		assertTrue(physics.dataMode);
		assertNotNull(physics.dataArea.getParent(), "the panel shown");
		PhysicsDriver.act(physics.saveButton.getActionListeners());
		String saved = physics.dataArea.getText();
		assertEquals(physics.toSaveString(), saved);
		PhysicsDriver.act(physics.closeButton.getActionListeners());
		assertFalse(physics.dataMode);
		assertNull(physics.dataArea.getParent(), "the panel removed");
		d.key('m');
		d.drag(1, 230, 120, 330, 160);
		d.click(176, 112);
		// One value is changed while the check characters stay the same, so the load is refused
		// with an error label and the scene stays as it was.
		physics.dataArea.setText(saved.replace("scale,100", "scale,101"));
		PhysicsDriver.act(physics.loadButton.getActionListeners());
		assertEquals("データが違います", physics.dataLabel.getText());
		d.frames(3);
		assertSame(box, physics.bodies[1], "a changed text loads nothing");
		physics.dataArea.setText(saved);
		PhysicsDriver.act(physics.loadButton.getActionListeners());
		assertEquals("データを読み込みました", physics.dataLabel.getText());
		PhysicsDriver.await(() -> physics.bodies[1] != box, "the scene rebuilt");
		assertEquals(-0.26f, physics.bodies[1].position.x, 1e-4);
		PhysicsDriver.act(physics.closeButton.getActionListeners());
		// Clicking slot 5 again after closing the panel folds its option column.
		d.click(176, 16);
	}

	@Test
	void zoomByButtonsKeysAndMiddleDragAndPanByRightDrag() {
		Physics physics = d.physics;
		// Slots 13, 14 and 12, at x 432, 464 and 400, zoom in, zoom out and return to scale 100.
		d.click(432, 16);
		assertTrue(physics.scale > 100f, "zoom in button");
		float scale = physics.scale;
		d.click(464, 16);
		assertTrue(physics.scale < scale, "zoom out button");
		d.click(400, 16);
		assertEquals(100f, physics.scale, "default zoom button");
		d.move(300, 200);
		// Zooming by key keeps the world point under the pointer at (300, 200) in place.
		float worldX = physics.toWorldX(300), worldY = physics.toWorldY(200);
		d.key('+');
		assertTrue(physics.scale > 100f, "+ key");
		assertEquals(worldX, physics.toWorldX(300), 1e-3, "zoomed about the pointer");
		scale = physics.scale;
		d.key('-');
		assertTrue(physics.scale < scale, "- key");
		scale = physics.scale;
		d.key(';');
		assertTrue(physics.scale > scale, "; key");
		scale = physics.scale;
		// A middle-button drag 50 px up zooms in more than 10% about where the drag starts.
		d.drag(2, 300, 200, 300, 150);
		assertTrue(physics.scale > scale * 1.1f, "middle-drag up");
		assertEquals(worldX, physics.toWorldX(300), 1e-3);
		assertEquals(worldY, physics.toWorldY(200), 1e-3);
		float offsetX = physics.offsetX, offsetY = physics.offsetY;
		// A right drag 50 px left and 20 px down changes offsetX by +50 and offsetY by -20,
		// opposite to the pointer's movement, in pixels.
		d.drag(3, 300, 200, 250, 220);
		assertEquals(offsetX + 50, physics.offsetX, 1e-3, "right-drag pans");
		assertEquals(offsetY - 20, physics.offsetY, 1e-3);
	}

	@Test
	void resetRestoresTheStartingSceneAndView() {
		box(200, 100, 260, 140);
		d.option(4, 2);
		d.move(300, 200);
		d.key('+');
		// Reset must undo the box, the dark theme and the zoom; offsets -256 and -208 are those of
		// the starting view.
		d.reset();
		assertEquals(1, d.physics.bodies.length);
		assertTrue(d.physics.bodies[0].isStatic);
		assertEquals(100f, d.physics.scale);
		assertEquals(-256f, d.physics.offsetX);
		assertEquals(-208f, d.physics.offsetY);
		assertTrue(d.physics.toSaveString().contains("theme,c"));
	}
}
