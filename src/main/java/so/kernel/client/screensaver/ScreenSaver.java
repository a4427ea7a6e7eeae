package so.kernel.client.screensaver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import so.kernel.client.DesktopMain;

/**
 * The curtain's picture: the time drifting over a dark ground. The registered one is a template;
 * each curtain paints with a clone, which carries the text's position.
 */
public class ScreenSaver implements Serializable, Cloneable {

	private static final long serialVersionUID = -1979209213785823015L;

	private transient int x, y, dx, dy;

	public ScreenSaver cloneScreenSaver() {
		try {
			return (ScreenSaver) clone();
		} catch (CloneNotSupportedException ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * Each call moves the text a step, bouncing off the edges.
	 */
	public void paint(Graphics g, int width, int height) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, width, height);
		String text = DateFormat.getTimeInstance(DateFormat.MEDIUM, DesktopMain.currentLocale()).format(new Date());
		g.setFont(g.getFont().deriveFont(Font.BOLD, 36f));
		FontMetrics fm = g.getFontMetrics();
		int w = fm.stringWidth(text);
		int h = fm.getHeight();
		if (dx == 0) {
			dx = 3;
			dy = 2;
		}
		x += dx;
		y += dy;
		if (x < 0 || x + w > width) {
			dx = -dx;
			x = Math.max(0, Math.min(x, width - w));
		}
		if (y < 0 || y + h > height) {
			dy = -dy;
			y = Math.max(0, Math.min(y, height - h));
		}
		g.setColor(Color.LIGHT_GRAY);
		g.drawString(text, x, y + fm.getAscent());
	}
}
