/** ドラッグ量に応じて表示位置を動かす */
final class MouseDragger {
	float prevX, prevY;
	float curX, curY;
	Body target;
	private Physics physics;

	MouseDragger(Physics physics) {
		this.physics = physics;
		target = null;
	}

	/**
	 * The target is kept only while that same instance is still in physics.bodies. The offset
	 * moves by the target's movement times physics.scale.
	 */
	final void applyDrag() {
		if (target != null) {
			// 再検索
			boolean targetGone = true;
			for (Body x : physics.bodies) {
				if (x == target) {
					targetGone = false;
					break;
				}
			}
			
			// Body消えてたらNull
			if (targetGone) {
				target = null;
			}
									
			// Drag
			float deltaX = (curX - prevX) * physics.scale;
			float deltaY = (curY - prevY) * physics.scale;
			physics.offsetX += deltaX;
			physics.offsetY += deltaY;
		}
	}
}
