package so.kernel.client.taskbar;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JInternalFrame.JDesktopIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import so.kernel.client.DesktopMain;
import so.kernel.client.KToolBar;
import so.kernel.client.desktop.SheetManager;

/**
 * A button for each visible frame of the work area; the selected frame's button is pressed. Its saved
 * state is KToolBar's: DesktopMain reads old streams' taskbar data with either class.
 */
public class InternalFrameToolbar extends KToolBar {

	private static final long serialVersionUID = 2417538722093569101L;

	private final SheetManager pane;
	// In the order they came, so buttons keep their place when another frame comes to front
	private final List<JInternalFrame> frames = new ArrayList<JInternalFrame>();
	private final Listener listener = new Listener();
	private boolean pending;

	public InternalFrameToolbar(SheetManager pane) {
		this.pane = pane;
		pane.addContainerListener(listener);
	}

	/**
	 * Iconifying takes the frame off the pane before its icon is added, so the buttons are made
	 * once the events of a change have all come.
	 */
	private void refreshLater() {
		if (!pending) {
			pending = true;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					pending = false;
					refresh();
				}
			});
		}
	}

	private void refresh() {
		removeAll();
		for (Iterator<JInternalFrame> it = frames.iterator(); it.hasNext(); ) {
			final JInternalFrame f = it.next();
			if (f.isClosed() || f.getDesktopPane() != pane) {
				it.remove();
				f.removeComponentListener(listener);
				f.removePropertyChangeListener(listener);
			} else if (f.isVisible()) {
				Icon icon = f.getFrameIcon();
				JToggleButton b = new JToggleButton(f.getTitle(),
						icon == null ? null : DesktopMain.getResizedTaskbarIcon(icon), f.isSelected());
				b.setFocusable(false);
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						try {
							if (f.isIcon()) {
								f.setIcon(false);
							}
							f.setSelected(true);
						} catch (PropertyVetoException ex) {
						}
						f.toFront();
						((JToggleButton) e.getSource()).setSelected(f.isSelected());
					}
				});
				add(b);
			}
		}
		revalidate();
		repaint();
	}

	private class Listener extends ComponentAdapter implements ContainerListener, PropertyChangeListener {

		public void componentAdded(ContainerEvent e) {
			Component c = e.getChild();
			JInternalFrame f = c instanceof JDesktopIcon ? ((JDesktopIcon) c).getInternalFrame()
					: c instanceof JInternalFrame ? (JInternalFrame) c : null;
			if (f != null && !frames.contains(f)) {
				frames.add(f);
				f.addComponentListener(this);
				f.addPropertyChangeListener(this);
			}
			refreshLater();
		}

		public void componentRemoved(ContainerEvent e) {
			refreshLater();
		}

		public void componentShown(ComponentEvent e) {
			refreshLater();
		}

		public void componentHidden(ComponentEvent e) {
			refreshLater();
		}

		public void propertyChange(PropertyChangeEvent e) {
			refreshLater();
		}
	}
}
