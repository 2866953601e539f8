/*
 * Writes physics.toSaveString() into the data area and reports the save in dataLabel.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveActionListener implements ActionListener {
	private Physics physics;

	SaveActionListener(Physics physics) { this.physics = physics; }

	@Override
	public final void actionPerformed(ActionEvent event) {
		physics.dataArea.setText(physics.toSaveString());
		physics.dataLabel.setText("データを書き出しました");
	}
}
