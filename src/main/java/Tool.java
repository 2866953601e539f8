/** 操作の種類 */
enum Tool {
	//@formatter:off
	P_MAKE, P_MOVE, P_TOOL, P_THEME, P_OPTION,
	P_RESET,
	BOX, CIRCLE, POLYGON, HINGE, MOTOR, FIXATEHINGE,
	DRAG, MOVE, ROTATE, FIXATE, ERASE, CLONE, CHASE,
	GRAVITY,
	T_COLORFUL, T_SIMPLE, T_DIGITAL,
	QUALITY,
	SAVE, LOAD, DATA,
	TIME, SELECT, ZOOMIN, ZOOMOUT, ZOOMDEFAULT, RESET,
	/**
	 * NULL is an ordinary enum constant, separate from a Java null reference.
	 */
	NULL
	//@formatter:on
}
