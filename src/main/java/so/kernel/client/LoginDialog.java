/*
 * modalDialog is the entry point. It shows the dialog on the event dispatch thread, then parks the
 * calling thread on a private lock until DesktopMain.loginMode leaves LOGIN_BUSY. OK, Cancel and
 * closing the window all end in finish, which sets that mode and wakes the waiting thread. OK
 * first tries the login through DesktopMain.connection. The remaining methods show or hide the
 * dialog and progress bar, set texts and icons, and change the look and feel; most pass their
 * Swing work through Resources.onEDT.
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.ServerException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import so.swing.IconResourcer;
import so.swing.KOptionPane;

// Login window and start-up progress. Called from the init thread: changes go to the EDT.
public class LoginDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	// Reached by PleaseWait, which does not see DesktopMain's private field.
	static LoginDialog current;
	/**
	 * Makes changeDefaultLookAndFeel apply the system look and feel only once; nothing resets it.
	 */
	private static boolean lafSet = false;

	private final JTextField nameField = new JTextField(16);
	private final JPasswordField passwordField = new JPasswordField(16);
	private final JButton ok = new JButton(DesktopMain.lng("OK"));
	private final JButton cancel = new JButton(DesktopMain.lng("Cancel"));
	private final JLabel appName = new JLabel(" ", JLabel.CENTER);
	private final JLabel iconPanel = new JLabel();
	private final JLabel status = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar();
	/**
	 * Wraps the dialog's own bar, so progress reported through getProgressBarMonitor appears here.
	 */
	private final ProgressBarMonitor monitor = new ProgressBarMonitor(bar);
	/**
	 * Monitor that modalDialog waits on and finish notifies; loginMode is written and checked
	 * while holding it.
	 */
	private final Object lock = new Object();

	public LoginDialog() {
		super(DesktopMain.sharedInstance(), DesktopMain.lng("Login"));
		JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
		fields.add(new JLabel(DesktopMain.lng("User name")));
		fields.add(nameField);
		fields.add(new JLabel(DesktopMain.lng("Password")));
		fields.add(passwordField);
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		JPanel south = new JPanel(new GridLayout(3, 1));
		south.add(buttons);
		south.add(bar);
		south.add(status);
		getContentPane().add(appName, BorderLayout.NORTH);
		getContentPane().add(iconPanel, BorderLayout.WEST);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == ok) {
					ok();
				} else {
					// Any source other than OK, that is Cancel, ends the login as cancelled.
					finish(DesktopMain.LOGIN_CANCEL);
				}
			}
		};
		ok.addActionListener(l);
		cancel.addActionListener(l);
		// Closing the window does not hide it; the listener below turns the close into a cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				finish(DesktopMain.LOGIN_CANCEL);
			}
		});
		// Fields stay disabled until modalDialog enables them, so nothing can be typed before a
		// login is requested.
		setFieldsEnabled(false);
		setIconPanelDefault();
		pack();
		setLocationRelativeTo(null);
		// showStatus and changeDefaultLookAndFeel reach the dialog through this static field, so a
		// LoginDialog must be constructed before either is called.
		current = this;
	}

	static void showStatus(final String text) {
		Resources.onEDT(new Runnable() {
			public void run() {
				// An empty text becomes a single space so the label keeps its height instead of
				// collapsing.
				current.status.setText(text.length() == 0 ? " " : text);
			}
		});
	}

	void setWaitText(final String text) {
		Resources.onEDT(new Runnable() {
			public void run() {
				bar.setString(text);
				bar.setStringPainted(true);
			}
		});
	}

	private void setFieldsEnabled(boolean b) {
		nameField.setEnabled(b);
		passwordField.setEnabled(b);
		ok.setEnabled(b);
	}

	/**
	 * Runs on the event dispatch thread from the OK button. A blank name is rejected before any
	 * server call. The finally block wipes the password array and field whether the login
	 * succeeds, is refused or throws.
	 */
	private void ok() {
		String name = nameField.getText().trim();
		if (name.length() == 0) {
			message("Please enter your user name");
			return;
		}
		char[] password = passwordField.getPassword();
		boolean success = false;
		// Shown when login returns false; an exception replaces it with the exception's own
		// message.
		String failure = "Incorrect user name or password";
		try {
			success = DesktopMain.connection.login(name, password);
		} catch (Exception ex) {
			Logger.getLogger(LoginDialog.class.getName()).log(Level.SEVERE, null, ex);
			// A server shutting down or gone says why; RMI wraps what the server threw.
			failure = (ex instanceof ServerException ? ex.getCause() : ex).getMessage();
		} finally {
			Arrays.fill(password, '\0');
			passwordField.setText("");
		}
		// On success the fields lock again and the bar shows for the start-up steps that follow;
		// on failure the dialog stays open for another try, and loginMode is unchanged.
		if (success) {
			setFieldsEnabled(false);
			bar.setVisible(true);
			finish(DesktopMain.LOGIN_SUCCESS);
		} else {
			message(failure);
		}
	}

	private void message(String text) {
		KOptionPane.showMessageDialog(this, DesktopMain.lng(text), getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Setting the mode and notifying under the same lock guarantees the waiting thread sees the
	 * new mode when it wakes.
	 */
	private void finish(int mode) {
		synchronized (lock) {
			DesktopMain.loginMode = mode;
			lock.notifyAll();
		}
	}

	// Blocks the calling (non-EDT) thread until OK succeeds or the user cancels.
	public void modalDialog() {
		Resources.onEDT(new Runnable() {
			public void run() {
				setFieldsEnabled(true);
				// Disposing the owner frame at logoff drops the default button; Enter presses OK again.
				getRootPane().setDefaultButton(ok);
				setVisible(true);
				nameField.requestFocusInWindow();
			}
		});
		// Loops to survive spurious wakeups; the caller must set loginMode to LOGIN_BUSY first, or
		// this returns at once without waiting for the user.
		synchronized (lock) {
			while (DesktopMain.loginMode == DesktopMain.LOGIN_BUSY) {
				try {
					lock.wait();
				} catch (InterruptedException ex) {
					// Restores the interrupt flag and returns with loginMode possibly still
					// LOGIN_BUSY, so the caller must check it.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	// A null progress keeps the bar as it is.
	private void visible(final boolean dialog, final Boolean progress) {
		Resources.onEDT(new Runnable() {
			public void run() {
				if (progress != null) {
					bar.setVisible(progress);
				}
				setVisible(dialog);
			}
		});
	}

	public void displayMe() {
		visible(true, null);
	}

	public void concealMe() {
		visible(false, null);
	}

	/**
	 * showProgress and hideProgress both keep the dialog visible and only toggle the bar.
	 */
	public void showProgress() {
		visible(true, true);
	}

	public void hideProgress() {
		visible(true, false);
	}

	/**
	 * Reapplies the current look and feel to the dialog and repacks, since component sizes change
	 * with the look.
	 */
	public void changeDecoration() {
		Resources.onEDT(new Runnable() {
			public void run() {
				SwingUtilities.updateComponentTreeUI(LoginDialog.this);
				pack();
			}
		});
	}

	/**
	 * Only the first call has any effect: it sets the system look and feel on the event dispatch
	 * thread, then redecorates current even if that setting failed.
	 */
	public static void changeDefaultLookAndFeel() {
		if (!lafSet) {
			lafSet = true;
			Resources.onEDT(new Runnable() {
				public void run() {
					try {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch (Exception ex) {
						Logger.getLogger(LoginDialog.class.getName()).log(Level.SEVERE, null, ex);
					}
					current.changeDecoration();
				}
			});
		}
	}

	/**
	 * Unlike the other setters, this one sets the label on the calling thread.
	 */
	public void setApplicationName(String name) {
		appName.setText(name);
	}

	public void setIconPanel(final Icon icon) {
		Resources.onEDT(new Runnable() {
			public void run() {
				iconPanel.setIcon(icon);
			}
		});
	}

	public void setIconPanelDefault() {
		setIconPanel(IconResourcer.getIcon("img/Logo.gif"));
	}

	/**
	 * Always returns null, so callers get no fingerprint director from this dialog.
	 */
	public FingerprintDirector getFingerprintDirector() {
		return null;
	}

	public ProgressBarMonitor getProgressBarMonitor() {
		return monitor;
	}
}
