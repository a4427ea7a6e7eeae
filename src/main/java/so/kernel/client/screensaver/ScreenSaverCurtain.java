package so.kernel.client.screensaver;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import so.kernel.client.ConnectionToServerImpl;
import so.kernel.client.DesktopMain;
import so.swing.KOptionPane;

/**
 * A modal undecorated dialog over the desktop frame, painted by a screen saver. Input ends it;
 * with a password, only once the server accepts the user's password.
 */
public class ScreenSaverCurtain extends JDialog {

	private static final long serialVersionUID = 5204318893442290637L;

	private static boolean showing;

	private final boolean password;
	private final Timer timer;
	private final AWTEventListener closedWindows;
	private Point start;
	private boolean asking;

	/**
	 * Returns at once; the curtain shows on the EDT. A call while one is up does nothing.
	 */
	public static void showCurtain(final Frame owner, final ScreenSaver screenSaver, final boolean password) {
		synchronized (ScreenSaverCurtain.class) {
			if (showing) {
				return;
			}
			showing = true;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					ScreenSaverCurtain curtain = new ScreenSaverCurtain(owner, screenSaver, password);
					curtain.setVisible(true);
					// Also when a logoff closed the curtain by disposing its owner
					curtain.timer.stop();
					Toolkit.getDefaultToolkit().removeAWTEventListener(curtain.closedWindows);
				} finally {
					synchronized (ScreenSaverCurtain.class) {
						showing = false;
					}
				}
			}
		});
	}

	private ScreenSaverCurtain(Frame owner, final ScreenSaver screenSaver, boolean password) {
		super(owner, true);
		this.password = password;
		setUndecorated(true);
		setBounds(owner.getBounds());
		final JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;

			protected void paintComponent(Graphics g) {
				screenSaver.paint(g, getWidth(), getHeight());
			}
		};
		MouseAdapter mouse = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				// The first move only marks where the pointer rests
				if (start == null) {
					start = e.getPoint();
				} else if (start.distance(e.getPoint()) > 4) {
					end();
				}
			}

			public void mousePressed(MouseEvent e) {
				end();
			}
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		panel.setFocusable(true);
		panel.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				end();
			}
		});
		setContentPane(panel);
		// A dialog over the curtain takes the focus with it as it closes; keys must reach the
		// curtain again
		closedWindows = new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e.getID() == WindowEvent.WINDOW_CLOSED && e.getSource() != ScreenSaverCurtain.this) {
					panel.requestFocus();
				}
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(closedWindows, AWTEvent.WINDOW_EVENT_MASK);
		timer = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				panel.repaint();
			}
		});
		timer.start();
	}

	private void end() {
		if (asking) {
			return;
		}
		if (password) {
			asking = true;
			try {
				if (!passwordAccepted()) {
					start = null;
					return;
				}
			} finally {
				asking = false;
			}
		}
		dispose();
		DesktopMain.setUserActivity();
	}

	private boolean passwordAccepted() {
		JPasswordField field = new JPasswordField(16);
		// The option pane gives the focus to its OK button; the user types the password at once.
		field.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(final AncestorEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						e.getComponent().requestFocusInWindow();
					}
				});
			}

			public void ancestorRemoved(AncestorEvent e) {
			}

			public void ancestorMoved(AncestorEvent e) {
			}
		});
		if (KOptionPane.showConfirmDialog(this, new Object[]{DesktopMain.lng("Password"), field},
				DesktopMain.lng("Unlock"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)
				!= JOptionPane.OK_OPTION) {
			return false;
		}
		try {
			if (((ConnectionToServerImpl) DesktopMain.getConnection()).checkPassword(field.getPassword())) {
				return true;
			}
		} catch (Exception ex) {
			Logger.getLogger(ScreenSaverCurtain.class.getName()).log(Level.SEVERE, null, ex);
			return false;
		}
		KOptionPane.showMessageDialog(this, DesktopMain.lng("Incorrect password"), DesktopMain.lng("Error"),
				JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
