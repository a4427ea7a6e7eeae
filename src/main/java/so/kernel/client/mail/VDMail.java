/*
 * Defines an internal frame that either composes or reads an InnerMail. Both constructors pass
 * their field labels and fields to build, which translates the labels, lines them up, and adds the
 * text area and an optional button. send checks that a recipient was entered, sends the message
 * through the server connection and closes the window only on success. A refusal shows the
 * innermost cause of the error. The date format starts with the default locale and follows the
 * desktop locale once initStaticVar has run.
 */
package so.kernel.client.mail;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import so.kernel.client.ConnectionToServerImpl;
import so.kernel.client.DesktopMain;
import so.kernel.core.exceptions.ServerTemporaryOutException;
import so.kernel.core.mail.InnerMail;
import so.swing.KOptionPane;

/**
 * A mail window: the compose view sends a message, the read view shows one.
 */
public class VDMail extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * This is replaced by initStaticVar, and formatDate uses whichever format was set last.
	 */
	private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

	private final JTextField to = new JTextField(30);
	private final JTextField subject = new JTextField(30);
	private final JTextArea text = new JTextArea(12, 40);

	public static void initStaticVar() {
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, DesktopMain.currentLocale());
	}

	public static String formatDate(Date date) {
		// A null date gives an empty field rather than an exception.
		return date == null ? "" : dateFormat.format(date);
	}

	public VDMail() {
		// The flags make the frame resizable, closable, maximizable and iconifiable.
		super(DesktopMain.lng("New message"), true, true, true, true);
		JButton send = new JButton(DesktopMain.lng("Send"));
		send.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				send();
			}
		});
		// The labels are passed untranslated; build translates them.
		build(new String[]{"To", "Subject"}, new JComponent[]{to, subject}, send);
	}

	public VDMail(InnerMail mail) {
		super(mail.getSubject(), true, true, true, true);
		// The date field exists only in the read view, so it is a local variable here.
		JTextField date = new JTextField(formatDate(mail.getDate()));
		to.setText(mail.getFrom());
		subject.setText(mail.getSubject());
		text.setText(mail.getText());
		to.setEditable(false);
		date.setEditable(false);
		subject.setEditable(false);
		text.setEditable(false);
		// Passing a null button leaves out the south panel, so the read view cannot send.
		build(new String[]{"From", "Date", "Subject"}, new JComponent[]{to, date, subject}, null);
	}

	private void build(String[] labels, JComponent[] fields, JComponent button) {
		// Both single-column grids get the same number of rows and the head's height, so each
		// label lines up with its field with a 2-pixel gap between rows.
		JPanel names = new JPanel(new GridLayout(0, 1, 0, 2));
		JPanel values = new JPanel(new GridLayout(0, 1, 0, 2));
		for (int i = 0; i < labels.length; i++) {
			names.add(new JLabel(DesktopMain.lng(labels[i]) + " "));
			values.add(fields[i]);
		}
		JPanel head = new JPanel(new BorderLayout());
		head.add(names, BorderLayout.WEST);
		head.add(values, BorderLayout.CENTER);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		getContentPane().add(head, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		if (button != null) {
			JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			south.add(button);
			getContentPane().add(south, BorderLayout.SOUTH);
		}
		// Closing frees the window instead of hiding it.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
	}

	void send() {
		// Only the recipient is trimmed; the subject and text are sent as typed.
		String recipient = to.getText().trim();
		if (recipient.length() == 0) {
			KOptionPane.showMessageDialog(this, DesktopMain.lng("Enter the recipient"), DesktopMain.lng("Mail"),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		try {
			((ConnectionToServerImpl) DesktopMain.getConnection()).sendMail(new InnerMail(DesktopMain.getUserName(),
					recipient, subject.getText(), text.getText(), new Date()));
			// The window closes only after the send succeeds; on failure the typed message stays.
			dispose();
		} catch (RemoteException ex) {
			refused(ex);
		} catch (ServerTemporaryOutException ex) {
			refused(ex);
		}
	}

	/**
	 * Shows the server's own reason, the innermost cause of what RMI wrapped; the window stays.
	 */
	private void refused(Throwable ex) {
		Throwable t = ex;
		while (t.getCause() != null) {
			t = t.getCause();
		}
		// If the innermost cause has no message, its toString is shown.
		KOptionPane.showMessageDialog(this, t.getMessage() == null ? t.toString() : t.getMessage(), DesktopMain.lng("Error"), JOptionPane.ERROR_MESSAGE);
	}
}
