/*
 * When the data area's text passes a checksum, sets loadSlot to -1 and loadRequested to true; the
 * result is reported in dataLabel either way.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class LoadActionListener implements ActionListener {
	private Physics physics;

	LoadActionListener(Physics physics) { this.physics = physics; }

	@Override
	public final void actionPerformed(ActionEvent event) {
		if (isValidData(physics.dataArea.getText())) {
			physics.loadSlot = -1;
			physics.loadRequested = true;
			physics.dataLabel.setText("データを読み込みました");
		} else {
			physics.dataLabel.setText("データが違います");
		}
	}

	/** 空白を除いた末尾3文字のチェックサムを検証する */
	private static boolean isValidData(String text) {
		if (text == null || text.length() < 3) return false;
		String data = text.replaceAll("\n|\r|\t| ", "");
		if (data.length() < 3) return false;
		// The hash runs over all cleaned characters but the last three, which must be '0' plus
		// bits 0–3, 'A' plus bits 8–11 and 'a' plus bits 16–19 of it.
		int hash = 0;
		for (int i = 0; i < data.length() - 3; i++) {
			hash = hash * 31 + data.charAt(i);
		}
		return data.charAt(data.length() - 3) == (char) (48 + (hash & 0xf))
				&& data.charAt(data.length() - 2) == (char) (65 + ((hash & 0xfff) >> 8))
				&& data.charAt(data.length() - 1) == (char) (97 + ((hash & 0xfffff) >> 16));
	}
}
