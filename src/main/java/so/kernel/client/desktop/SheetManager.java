package so.kernel.client.desktop;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * The work area's desktop pane. It sits in a scroll pane and grows with the frames on it.
 */
public class SheetManager extends JDesktopPane {

	private static final long serialVersionUID = -4326904128853390712L;

	// A frame moved or resized past the visible part grows the scroll area
	private final ComponentListener boundsListener = new ComponentAdapter() {
		public void componentMoved(ComponentEvent e) {
			revalidate();
		}

		public void componentResized(ComponentEvent e) {
			revalidate();
		}
	};

	private static JInternalFrame frameOf(Sheet sheet) {
		return (JInternalFrame) sheet.getViewComponent();
	}

	private static Sheet sheetOf(JInternalFrame frame) {
		return frame instanceof Sheet ? (Sheet) frame : new SheetComponent(frame);
	}

	public void add(Sheet sheet, int layer) {
		JInternalFrame frame = frameOf(sheet);
		frame.addComponentListener(boundsListener);
		add(frame, Integer.valueOf(layer));
	}

	/**
	 * False when the frame is not closable or vetoes closing.
	 */
	public boolean close(Sheet sheet) {
		JInternalFrame frame = frameOf(sheet);
		if (!frame.isClosable()) {
			return false;
		}
		try {
			// Vetoable, unlike dispose
			frame.setClosed(true);
		} catch (PropertyVetoException ex) {
			return false;
		}
		return true;
	}

	public void dispose(Sheet sheet) {
		takeOff(sheet);
		frameOf(sheet).dispose();
	}

	private void takeOff(Sheet sheet) {
		JInternalFrame frame = frameOf(sheet);
		frame.removeComponentListener(boundsListener);
		if (frame.isIcon()) {
			remove(frame.getDesktopIcon());
		}
		remove(frame);
		revalidate();
		repaint();
	}

	public Sheet findSheet(JInternalFrame frame) {
		return frame.getDesktopPane() == this ? sheetOf(frame) : null;
	}

	public Sheet getSelectedSheet() {
		JInternalFrame frame = getSelectedFrame();
		return frame == null ? null : sheetOf(frame);
	}

	/**
	 * A snapshot of the open frames, iconified ones included; remove() takes the last one off the
	 * pane.
	 */
	public Iterator<Sheet> sheets() {
		List<Sheet> list = new ArrayList<Sheet>();
		for (JInternalFrame frame : getAllFrames()) {
			if (!frame.isClosed()) {
				list.add(sheetOf(frame));
			}
		}
		final Iterator<Sheet> it = list.iterator();
		return new Iterator<Sheet>() {
			private Sheet last;

			public boolean hasNext() {
				return it.hasNext();
			}

			public Sheet next() {
				return last = it.next();
			}

			public void remove() {
				takeOff(last);
			}
		};
	}

	public void centerInVisiblePart(Sheet sheet) {
		JInternalFrame frame = frameOf(sheet);
		Rectangle v = getVisibleRect();
		frame.setLocation(v.x + Math.max(0, (v.width - frame.getWidth()) / 2),
				v.y + Math.max(0, (v.height - frame.getHeight()) / 2));
	}

	public void fixViewPositionForFrame(Sheet sheet) {
		scrollRectToVisible(frameOf(sheet).getBounds());
	}

	/**
	 * Large enough for every visible frame and icon; maximised frames follow the pane instead, so
	 * they are left out.
	 */
	public Dimension getPreferredSize() {
		Dimension d = new Dimension();
		for (Component c : getComponents()) {
			if (c.isVisible() && !(c instanceof JInternalFrame && ((JInternalFrame) c).isMaximum())) {
				d.width = Math.max(d.width, c.getX() + c.getWidth());
				d.height = Math.max(d.height, c.getY() + c.getHeight());
			}
		}
		return d;
	}
}
