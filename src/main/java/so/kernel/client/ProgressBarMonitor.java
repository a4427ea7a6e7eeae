package so.kernel.client;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

// Drives the login dialog's bar with fractions of 1; the bar itself is only touched on the EDT.
public class ProgressBarMonitor {

	private static final int SCALE = 1000;
	private final JProgressBar bar;
	private double value;
	// Start of a setMiddle run, negative outside one.
	private double middleBase = -1;

	ProgressBarMonitor(JProgressBar bar) {
		this.bar = bar;
		bar.setMaximum(SCALE);
	}

	public synchronized void add(double d) {
		set(value + d);
	}

	public synchronized void set(double v) {
		middleBase = -1;
		show(v);
	}

	public synchronized void setMiddle(int cur, int max, double upTo) {
		if (middleBase < 0) {
			middleBase = value;
		}
		show(middleBase + (upTo - middleBase) * cur / max);
	}

	public void setToEnd(double rest) {
		set(1 - rest);
	}

	private void show(double v) {
		value = Math.max(0, Math.min(1, v));
		final int n = (int) Math.round(value * SCALE);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				bar.setValue(n);
			}
		});
	}

	public void waitTo() {
		Resources.waitEDT();
	}
}
