import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Opens the program through its viewer and drives it the way a user does, through Physics' own
 * listener methods. The game thread latches input once a frame, so every press is held across
 * several frames; a frame is seen as the new body array it publishes at its end.
 */
final class PhysicsDriver {
	final Physics physics = PhysicsViewer.open();
	private boolean running;

	/** Waits until the game thread has finished n more frames. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			Body[] last = physics.bodies;
			await(() -> physics.bodies != last, "a frame");
		}
	}

	static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private MouseEvent mouse(int id, int x, int y, int button) {
		return new MouseEvent(physics, id, System.currentTimeMillis(), 0, x, y, 1, false, button);
	}

	void move(int x, int y) {
		physics.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, x, y, 0));
		frames(2);
	}

	void press(int button) {
		physics.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, physics.mouseX, physics.mouseY, button));
		frames(3);
	}

	void release(int button) {
		physics.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, physics.mouseX, physics.mouseY, button));
		frames(3);
	}

	/** Moves the held pointer in steps a few pixels apart, one frame a step. */
	void dragTo(int x, int y) {
		int fromX = physics.mouseX, fromY = physics.mouseY;
		int steps = Math.max(1, Math.max(Math.abs(x - fromX), Math.abs(y - fromY)) / 5);
		for (int i = 1; i <= steps; i++) {
			physics.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, fromX + (x - fromX) * i / steps,
					fromY + (y - fromY) * i / steps, 0));
			frames(1);
		}
		frames(1);
	}

	void drag(int button, int x1, int y1, int x2, int y2) {
		move(x1, y1);
		press(button);
		dragTo(x2, y2);
		release(button);
	}

	void click(int x, int y) {
		move(x, y);
		press(MouseEvent.BUTTON1);
		release(MouseEvent.BUTTON1);
	}

	void keyDown(int code, char c) {
		physics.keyPressed(new KeyEvent(physics, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, c));
		frames(3);
	}

	void keyUp(int code, char c) {
		physics.keyReleased(new KeyEvent(physics, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, c));
		frames(2);
	}

	void key(char c) {
		keyDown(KeyEvent.VK_UNDEFINED, c);
		keyUp(KeyEvent.VK_UNDEFINED, c);
	}

	/** Space: the world steps only between two presses. */
	void toggleRunning() {
		key(' ');
		running = !running;
	}

	/** Clicks an option of the column under toolbar slot {@code slot}, then closes the column. */
	void option(int slot, int row) {
		click(slot * 32 + 16, 16);
		click(slot * 32 + 16, 48 + row * 32);
		click(slot * 32 + 16, 16);
		move(256, 250);
	}

	/**
	 * The program's own reset (last toolbar slot), with the data panel closed, the world stopped
	 * and the pointer over the scene.
	 */
	void reset() {
		if (physics.dataMode) act(physics.closeButton.getActionListeners());
		if (running) toggleRunning();
		option(15, 0);
	}

	static void act(ActionListener[] listeners) {
		for (ActionListener listener : listeners) listener.actionPerformed(new ActionEvent(listener, 0, ""));
	}

	/** The latest frame as painted by Physics.paint. */
	BufferedImage frame() {
		BufferedImage image = new BufferedImage(512, 384, BufferedImage.TYPE_INT_RGB);
		physics.paint(image.getGraphics());
		return image;
	}

	Body last() {
		Body[] bodies = physics.bodies;
		return bodies[bodies.length - 1];
	}

	void close() {
		physics.destroy();
		Window window = SwingUtilities.getWindowAncestor(physics);
		if (window != null) window.dispose();
	}
}
