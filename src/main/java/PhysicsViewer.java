import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;

import javax.swing.JFrame;

/**
 * Stands in for the applet's host page, which no browser or appletviewer on today's JDK can
 * provide: a window holding the applet, with the current directory as its code base. An argument
 * is passed to loadData, as the page's script did.
 */
public final class PhysicsViewer implements AppletStub {
	public static void main(String[] args) {
		Physics physics = open();
		if (args.length > 0) System.out.println(physics.loadData(args[0]));
	}

	/** Opens the window, starts the applet and gives it the keyboard focus. */
	static Physics open() {
		Physics physics = new Physics();
		physics.setStub(new PhysicsViewer());
		JFrame frame = new JFrame("Physics");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setResizable(false);
		frame.add(physics);
		physics.init();
		frame.pack();
		frame.setVisible(true);
		physics.requestFocusInWindow();
		return physics;
	}

	@Override
	public URL getCodeBase() {
		try {
			return Paths.get("").toAbsolutePath().toUri().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public URL getDocumentBase() {
		return getCodeBase();
	}

	//@formatter:off
	@Override public boolean isActive() { return true; }
	@Override public String getParameter(String name) { return null; }
	@Override public AppletContext getAppletContext() { return null; }
	@Override public void appletResize(int width, int height) {}
	//@formatter:on
}
