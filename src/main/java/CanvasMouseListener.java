/*
 * Selects all text in physics.dataArea when mouse button 1 is released; other buttons are ignored,
 * and the other four MouseListener callbacks do nothing.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

final class CanvasMouseListener implements MouseListener {
	//@formatter:off
	private Physics physics;

	CanvasMouseListener(Physics physics) { this.physics = physics; }
	@Override public final void mouseClicked(MouseEvent event) {}
	@Override public final void mouseEntered(MouseEvent event) {}
	@Override public final void mouseExited(MouseEvent event) { }
	@Override public final void mousePressed(MouseEvent event) { }
	//@formatter:on
	@Override
	public final void mouseReleased(MouseEvent event) {
		if (event.getButton() == MouseEvent.BUTTON1) physics.dataArea.selectAll();
	}
}
