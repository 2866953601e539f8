/*
 * Closes the data panel: removes the save, load and close buttons, the data area and its label
 * from physics, then turns dataMode off.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeleteActionListener implements ActionListener {
	private Physics physics;

	DeleteActionListener(Physics physics) {
		this.physics = physics;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		physics.remove(physics.saveButton);
		physics.remove(physics.loadButton);
		physics.remove(physics.closeButton);
		physics.remove(physics.dataArea);
		physics.remove(physics.dataLabel);
		physics.dataMode = false;
	}
}
