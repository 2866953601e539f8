/**
 * Rectangle body centred on (x, y), given as four corners half the width and height away, then
 * turned to the given angle; absolute values make a negative width or height give the same box.
 */
final class BoxShape extends PolygonShape {
    BoxShape(float x, float y, float width, float height, float angle, boolean isStatic) {
        super(new float[]{x - Math.abs(width) / 2f, x + Math.abs(width / 2f),
                x + Math.abs(width / 2f), x - Math.abs(width / 2f)},
                new float[]{y - Math.abs(height / 2f), y - Math.abs(height / 2f),
                        y + Math.abs(height / 2f), y + Math.abs(height / 2f)}, isStatic);
        this.setAngle(angle);
    }

}
