/*
 * A mail folder window that cannot be closed or maximised, listing the user's mails in a read-only
 * table kept in step with the mails list, so a table row indexes its InnerMail. createMailBox
 * fetches the mail on the calling thread, then builds and places the box on the EDT. A single
 * static listener forwards each MAIL event to the current desktop, which opens it;
 * newMessage(mail) adds it to the list and shows it. Loading a saved desktop fetches the mail
 * again instead of reading it from the stream.
 */
package so.kernel.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import so.kernel.client.mail.VDMail;
import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;
import so.kernel.core.mail.InnerMail;
import so.kernel.core.persistence.DesktopInputStream;
import so.swing.KOptionPane;

/**
 * The user's mail: from, subject and date of each message; a double-click reads it.
 */
public class VisualMailBox extends VisualBinder {

	private static final long serialVersionUID = 1L;

	/**
	 * Only read and set inside the synchronized initListeners, so at most one listener is ever
	 * added.
	 */
	private static boolean listening = false;

	private final List<InnerMail> mails = new ArrayList<InnerMail>();
	private final DefaultTableModel mailModel = new DefaultTableModel(new Object[]{
			DesktopMain.lng("From"), DesktopMain.lng("Subject"), DesktopMain.lng("Date")}, 0) {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	public VisualMailBox() {
		setClosable(false);
		setMaximizable(false);
		final JTable table = new JTable(mailModel);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = table.getSelectedRow();
				// A row below zero means nothing is selected, so a double-click opens no mail.
				if (e.getClickCount() == 2 && row >= 0) {
					VisualBinderManager.showFrame(new VDMail(mails.get(row)), true, true);
				}
			}
		});
		getContentPane().add(new JScrollPane(table));
		setSize(460, 260);
	}

	public static VisualMailBox createMailBox() {
		// Fetched before the EDT task, on the calling thread.
		final List<InnerMail> list = loadMail();
		final VisualMailBox[] res = new VisualMailBox[1];
		VisualBinderManager.onEDT(new Runnable() {
			public void run() {
				VisualMailBox box = new VisualMailBox();
				box.addFolder(DesktopMain.lng("Mail Box"), "mailbox", "img/Icon_Mail.gif");
				box.setMail(list);
				// Beside the document library, which starts in the top left corner
				box.setLocation(280, 0);
				res[0] = box;
			}
		});
		return res[0];
	}

	private static List<InnerMail> loadMail() {
		try {
			// Any failure is logged and an empty list returned, so the box still opens, just
			// without rows.
			return DesktopMain.connection.getMail();
		} catch (Exception ex) {
			Logger.getLogger(VisualMailBox.class.getName()).log(Level.SEVERE, null, ex);
			return new ArrayList<InnerMail>();
		}
	}

	private void setMail(List<InnerMail> list) {
		// The list and the rows are cleared together, so row indexes keep matching the mails list.
		mails.clear();
		mailModel.setRowCount(0);
		for (InnerMail mail : list) {
			add(mail);
		}
	}

	private void add(InnerMail mail) {
		mails.add(mail);
		mailModel.addRow(new Object[]{mail.getFrom(), mail.getSubject(), VDMail.formatDate(mail.getDate())});
	}

	/**
	 * The listener outlives a logoff, so it is added once and finds the current desktop each time.
	 */
	public static synchronized void initListeners() {
		if (listening) {
			return;
		}
		listening = true;
		DesktopMain.addNotifyListener(new NotifyListener() {
			public void notify(NotifyEvent e) {
				if (e.getID() == NotifyEvent.MAIL) {
					final InnerMail mail = (InnerMail) e.getSource();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// The listener outlives a logoff, so between desktops there may be no
							// desktop to open the mail in.
							if (DesktopMain.sharedInstance() != null) {
								DesktopMain.sharedInstance().openNewMailWindow(mail);
							}
						}
					});
				}
			}
		});
	}

	public void newMessage() {
		VisualBinderManager.showFrame(new VDMail(), true, true);
	}

	public void newMessage(InnerMail mail) {
		add(mail);
		VisualBinderManager.showFrame(new VDMail(mail), true, true);
	}

	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		super.loadDesktop(sis);
		// The frame state comes from the stream, then the rows are replaced by a fresh fetch.
		setMail(loadMail());
	}

	public static class MailNotifyDialog {

		public static void showLoginMailNotifyDialog() {
			DesktopMain main = DesktopMain.sharedInstance();
			// Counts the mails loaded into the desktop's box; with none, no dialog is shown.
			int n = main.mailBox.mails.size();
			if (n > 0) {
				KOptionPane.showMessageDialog(main, DesktopMain.lng("You have {0} message(s) in your mail box", n),
						DesktopMain.lng("Mail"), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
}
