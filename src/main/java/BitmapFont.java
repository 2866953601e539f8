import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Draws text in one fixed-width AWT font, so every character has the same width and a line of
 * spaces and '_' lands under the letter at the same index. The face colour draws the letters and
 * the edge colour a one-pixel edge around each letter; a transparent edge draws none.
 */
final class BitmapFont {
	private final Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
	private Color edge = new Color(0, 0, 0, 0);
	private Color face = new Color(0, 0, 0);

	final void recolor(Color edge, Color face) {
		this.edge = edge;
		this.face = face;
	}

	/** (x, y) is the text's top-left corner. */
	final void drawString(String text, float x, float y, Graphics2D g) {
		g.setFont(font);
		draw(text, x, y + g.getFontMetrics().getAscent(), g);
	}

	/** (x, y) is the text's bottom-left corner. */
	final void drawStringAbove(String text, float x, float y, Graphics2D g) {
		g.setFont(font);
		draw(text, x, y - g.getFontMetrics().getDescent(), g);
	}

	private void draw(String text, float x, float baseline, Graphics2D g) {
		if (edge.getAlpha() > 0) {
			g.setColor(edge);
			for (int dx = -1; dx <= 1; dx++) {
				for (int dy = -1; dy <= 1; dy++) {
					if (dx != 0 || dy != 0) g.drawString(text, x + dx, baseline + dy);
				}
			}
		}
		g.setColor(face);
		g.drawString(text, x, baseline);
	}
}
