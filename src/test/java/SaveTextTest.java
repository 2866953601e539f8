/*
 * Works the data panel's buttons by calling their listeners, to build a scene that writes every
 * kind of record, save it, and load altered copies. load reports a refusal through the panel's
 * label and otherwise waits until the first body is a new object. A second driver started under a
 * comma-decimal locale checks quick save and load there, and reload sends restitution and friction
 * set by the test through the text before the world runs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** The save text through the data panel: its round trip, its check characters, and what it sets. */
class SaveTextTest extends WindowTest {
	private String save() {
		PhysicsDriver.act(d.physics.saveButton.getActionListeners());
		return d.physics.dataArea.getText();
	}

	/** Loads the text through the panel and waits for the rebuilt scene; false if refused. */
	private boolean load(String text) {
		Body first = d.physics.bodies[0];
		d.physics.dataArea.setText(text);
		PhysicsDriver.act(d.physics.loadButton.getActionListeners());
		if (!d.physics.dataLabel.getText().equals("データを読み込みました")) return false;
		PhysicsDriver.await(() -> d.physics.bodies[0] != first, "the scene rebuilt");
		return true;
	}

	private void openPanel() {
		d.click(176, 16);
		d.click(176, 112);
	}

	private void closePanel() {
		PhysicsDriver.act(d.physics.closeButton.getActionListeners());
		d.click(176, 16);
		d.move(256, 250);
	}

	@Test
	void everyRecordRoundTripsAndTheCheckCharactersGuardTheText() {
		d.key('b');
		d.drag(1, 150, 100, 250, 200);
		d.drag(1, 200, 150, 300, 250);
		d.key('x');
		d.click(225, 175);
		d.key('h');
		d.click(160, 110);
		d.key('c');
		d.drag(1, 340, 120, 370, 140);
		d.key('t');
		d.keyDown(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		d.click(340, 120);
		d.keyUp(KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
		d.option(3, 4);
		d.option(4, 2);
		d.key('+');
		openPanel();
		String saved = save();
		// Every kind of record the scene above writes must appear in the text.
		for (String record : new String[] {"S*", "P*", "C*", "H*body,-1,3", "F*", "gravity,false", "theme,d", "motor,true"}) {
			assertTrue(saved.contains(record), record);
		}
		// Altering the last character or one value is refused; spaces, tabs and line breaks after
		// each * are accepted, and saving the reloaded scene gives back the exact text.
		assertFalse(load(saved.substring(0, saved.length() - 1) + "x"), "a wrong check character");
		assertFalse(load(saved.replace("rest,0.5", "rest,0.6")), "a changed value");
		assertTrue(load(saved.replace("*", "* \t\r\n")), "white space is not part of the text");
		assertEquals(saved, save());
		closePanel();
	}

	@Test
	void aCommaLocaleSavesAndLoadsTheSameScene() {
		Locale host = Locale.getDefault();
		// Only this driver's start runs under the German locale; the default is restored at once
		// for the rest of the run.
		Locale.setDefault(Locale.GERMANY);
		PhysicsDriver german = new PhysicsDriver();
		Locale.setDefault(host);
		try {
			german.option(5, 0);
			Body ground = german.physics.bodies[0];
			german.option(5, 1);
			PhysicsDriver.await(() -> german.physics.bodies[0] != ground, "the quick load");
			// The ground comes back at y 1.2, so numbers written under this locale read back
			// unchanged.
			assertEquals(1.2f, german.physics.bodies[0].position.y, 1e-5);
		} finally {
			german.close();
		}
	}

	/** Sets a body's values, then has them written and read back through the save text. */
	private void reload() {
		openPanel();
		assertTrue(load(save()));
		closePanel();
	}

	@Test
	void loadedRestitutionBouncesAndLoadedFrictionGrips() {
		d.key('c');
		d.drag(1, 256, 108, 276, 108);
		Body circle = d.last();
		circle.restitution = 1;
		circle.friction = 0;
		// The circle and the ground both get restitution 1, so after reaching y 0.7 the circle
		// bounces back above 0.2.
		d.physics.bodies[0].restitution = 1;
		reload();
		Body bouncing = d.last();
		d.toggleRunning();
		PhysicsDriver.await(() -> bouncing.position.y > 0.7f, "reaching the ground");
		PhysicsDriver.await(() -> bouncing.position.y < 0.2f, "bouncing back up");
		d.reset();

		d.key('r');
		// Dragging up at the ground's right part tilts it to about -0.29 radians, making a slope.
		d.drag(1, 356, 328, 356, 298);
		Body ground = d.physics.bodies[0];
		assertEquals(-0.29f, ground.angle, 0.02);
		d.key('b');
		d.drag(1, 236, 250, 276, 280);
		Body box = d.last();
		box.restitution = 0;
		box.friction = 1;
		ground.friction = 1;
		reload();
		Body gripping = d.last();
		d.toggleRunning();
		d.frames(25);
		float x = gripping.position.x;
		d.frames(50);
		// With friction 1 on both box and ground, the box must drift under 0.1 over 50 frames once
		// it has settled.
		assertEquals(x, gripping.position.x, 0.1f, "held on the slope");
	}
}
