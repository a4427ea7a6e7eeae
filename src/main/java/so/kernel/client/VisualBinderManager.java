/*
 * Creates client binders by reflection from a shortcut's class name and wraps them in VisualBinder
 * windows. For a Document, createVisualBinder first runs an "open" transaction, fires its START
 * event, caches the result under the shortcut id and applies it to the binder, then builds the
 * window on the EDT and hands it the transaction. openInBackground runs this on a new thread.
 * Finder is a modal dialog that searches one document type on a worker thread and opens the chosen
 * hit with the content found for it.
 */
package so.kernel.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import so.kernel.core.Binder;
import so.kernel.core.BinderShortcut;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.events.AfterSSPEvent;
import so.kernel.core.search.SearchCriteria;
import so.swing.KOptionPane;

/**
 * Creates binders and their windows, and runs the Finder.
 */
public class VisualBinderManager {

	/**
	 * Runs the Swing part on the event dispatch thread and waits for it.
	 */
	static void onEDT(Runnable r) {
		// A direct run on the EDT avoids the Error invokeAndWait throws there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException ex) {
			// Interruption or a failing task is only logged; the caller carries on, for example
			// with an unset result.
			Logger.getLogger(VisualBinderManager.class.getName()).log(Level.SEVERE, null, ex);
		} catch (InvocationTargetException ex) {
			Logger.getLogger(VisualBinderManager.class.getName()).log(Level.SEVERE, null, ex.getTargetException());
		}
	}

	/**
	 * Adds the frame to the desktop, centred; on the event dispatch thread.
	 */
	static void showFrame(JInternalFrame frame, boolean show, boolean select) {
		DesktopMain.addJInternalFrameToDesktopPane(frame);
		DesktopMain.centerFrameInVisiblePart(frame);
		if (show) {
			frame.setVisible(true);
		}
		if (select) {
			try {
				// A veto is ignored and the frame simply stays unselected.
				frame.setSelected(true);
			} catch (PropertyVetoException pve) {
			}
		}
	}

	public static Binder createBinder(BinderShortcut shortcut) {
		try {
			// Needs a no-argument constructor it can call; any failure, a missing class included,
			// becomes an IllegalArgumentException carrying the class name.
			Binder binder = (Binder) Class.forName(shortcut.getClientBinderClass()).getDeclaredConstructor().newInstance();
			// Error titles in ServerErrorMessenger read this shortcut's caption back through
			// getParentShortcut.
			binder.setParentShortcut(shortcut);
			return binder;
		} catch (Exception ex) {
			throw new IllegalArgumentException(shortcut.getClientBinderClass(), ex);
		}
	}

	/**
	 * A Document gets its data from the server by an "open" transaction, which its window keeps
	 * until it is closed. Null when the server refused (the messenger has shown why).
	 */
	public static VisualBinder createVisualBinder(BinderShortcut shortcut, boolean show, boolean select) {
		Binder binder = createBinder(shortcut);
		Transaction tran = null;
		if (binder instanceof Document) {
			// The same empty key set goes to the transaction and to the START event.
			DataSet keys = new DataSet();
			tran = ClientTransactionManager.createTransaction(shortcut.getBinderName(), shortcut.getShortcutId(),
					"open", keys, VisualBinder.getErrorMessenger());
			// Null means the server refused and the messenger has already shown why.
			if (tran == null) {
				return null;
			}
			TransactionEvent ev = new TransactionEvent(tran, TransactionEvent.START, binder, keys, "open", null, null);
			tran.fireTransactionEvent(ev);
			// An exception recorded on the event also yields no window.
			if (ev.getException() != null) {
				return null;
			}
			// The result is cached under the shortcut id before the binder gets it as its data.
			IEDCache.getInstance().put(shortcut.getShortcutId(), ev.getResult());
			binder.applyEvent(new AfterSSPEvent(binder, ev.getResult(), 0));
		}
		VisualBinder vb = createVisualBinder(shortcut, binder, show, select);
		// For non-Document binders tran stays null, so closing their window cancels nothing.
		vb.setTransaction(tran);
		return vb;
	}

	public static VisualBinder createVisualBinder(final BinderShortcut shortcut, final Binder binder,
			final boolean show, final boolean select) {
		// A one-element array carries the window out of the Runnable, because a local variable
		// cannot be assigned from inside it; onEDT waits, so it is filled by the return unless the
		// task failed.
		final VisualBinder[] res = new VisualBinder[1];
		onEDT(new Runnable() {
			public void run() {
				Class<?> clazz = shortcut.getVisualBinderClass();
				VisualBinder vb = null;
				// A custom class needs a public (BinderShortcut, Binder) constructor; any failure
				// is logged, and a plain VisualBinder is used instead.
				if (clazz != null) {
					try {
						vb = (VisualBinder) clazz.getConstructor(BinderShortcut.class, Binder.class)
								.newInstance(shortcut, binder);
					} catch (Exception ex) {
						Logger.getLogger(VisualBinderManager.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
				if (vb == null) {
					vb = new VisualBinder(shortcut, binder);
				}
				showFrame(vb, show, select);
				res[0] = vb;
			}
		});
		return res[0];
	}

	/**
	 * Opens the shortcut off the event dispatch thread: the "open" transaction talks to the server.
	 */
	static void openInBackground(final BinderShortcut shortcut) {
		// The thread is named "open " plus the caption, so it can be told apart in thread dumps.
		new Thread(new Runnable() {
			public void run() {
				createVisualBinder(shortcut, true, true);
			}
		}, "open " + shortcut.getCaption()).start();
	}

	public static void startPrepareFindProcess() {
		Finder finder = new Finder();
		finder.setLocationRelativeTo(DesktopMain.sharedInstance());
		// Finder is modal, so this call returns only once the dialog is disposed.
		finder.setVisible(true);
	}

	/**
	 * Finds the documents of one type any field of which contains a text, and opens the one chosen.
	 */
	static class Finder extends JDialog {

		private static final long serialVersionUID = 1L;

		/**
		 * The type list is a snapshot of the desktop's shortcuts taken when the dialog is built.
		 */
		private final JComboBox<BinderShortcut> type =
				new JComboBox<BinderShortcut>(DesktopMain.getAllBinderShortcuts().toArray(new BinderShortcut[0]));
		private final JTextField text = new JTextField(20);
		private final JButton find = new JButton(DesktopMain.lng("Find"));
		private final DefaultListModel<String> listModel = new DefaultListModel<String>();
		private final JList<String> list = new JList<String>(listModel);
		private final List<Object> found = new ArrayList<Object>();
		private BinderShortcut foundIn;

		Finder() {
			super(DesktopMain.sharedInstance(), DesktopMain.lng("Finder"), true);
			// Shows each shortcut's caption instead of its toString.
			type.setRenderer(new DefaultListCellRenderer() {
				private static final long serialVersionUID = 1L;

				public Component getListCellRendererComponent(JList<?> l, Object value, int index,
						boolean selected, boolean focus) {
					Object v = value instanceof BinderShortcut ? ((BinderShortcut) value).getCaption() : value;
					return super.getListCellRendererComponent(l, v, index, selected, focus);
				}
			});
			JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
			north.add(new JLabel(DesktopMain.lng("Document type")));
			north.add(type);
			north.add(new JLabel(DesktopMain.lng("Text")));
			north.add(text);
			north.add(find);
			JButton open = new JButton(DesktopMain.lng("Open"));
			JButton close = new JButton(DesktopMain.lng("Close"));
			JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			south.add(open);
			south.add(close);
			getContentPane().add(north, BorderLayout.NORTH);
			getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
			getContentPane().add(south, BorderLayout.SOUTH);
			// Enter in any field of the dialog runs find.
			getRootPane().setDefaultButton(find);

			find.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					find();
				}
			});
			open.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					open();
				}
			});
			close.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			list.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						open();
					}
				}
			});
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			setSize(640, 360);
		}

		private void message(String msg) {
			KOptionPane.showMessageDialog(this, DesktopMain.lng(msg), DesktopMain.lng("Finder"),
					JOptionPane.INFORMATION_MESSAGE);
		}

		void find() {
			final String criteria = text.getText().trim();
			final BinderShortcut shortcut = (BinderShortcut) type.getSelectedItem();
			// Whitespace-only text counts as empty, and so does a missing type.
			if (criteria.length() == 0 || shortcut == null) {
				message("Enter the text to find");
				return;
			}
			final DesktopMain main = DesktopMain.sharedInstance();
			final ErrorMessenger messenger = new ServerErrorMessenger(this);
			// The GUI stays locked and Find disabled until the worker's result comes back on the
			// EDT; both are undone in that same task before the results are shown.
			main.lockGUI();
			find.setEnabled(false);
			new Thread(new Runnable() {
				public void run() {
					// The server search runs off the EDT; its result is handed over as a Map of
					// key to content, or null.
					final Object res = ClientTransactionManager.find(shortcut.getBinderName(),
							shortcut.getShortcutId(), new SearchCriteria(criteria), messenger);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							main.unlockGUI();
							find.setEnabled(true);
							showResults(shortcut, (Map<?, ?>) res);
						}
					});
				}
			}, "Finder").start();
		}

		/**
		 * found and listModel are filled in step, so list row i opens found.get(i): {A=x, B=y}
		 * gives rows "A  x" and "B  y" and found [x, y]. foundIn is set even when the result is
		 * null.
		 */
		private void showResults(BinderShortcut shortcut, Map<?, ?> res) {
			listModel.clear();
			found.clear();
			foundIn = shortcut;
			// null: the messenger has already shown the error
			if (res == null) {
				return;
			}
			if (res.isEmpty()) {
				message("No document matches");
				return;
			}
			for (Map.Entry<?, ?> e : res.entrySet()) {
				found.add(e.getValue());
				listModel.addElement(e.getKey() + "  " + e.getValue());
			}
		}

		void open() {
			// Nothing happens without a selection, for example a double-click on an empty list.
			int i = list.getSelectedIndex();
			if (i < 0) {
				return;
			}
			DataSet data = new DataSet();
			data.tryToSetContent(found.get(i));
			// No "open" transaction is run here: the binder gets the found content directly, and
			// its window holds no transaction.
			Binder binder = createBinder(foundIn);
			binder.applyEvent(new AfterSSPEvent(binder, data, 0));
			// The dialog is disposed before the window is built and shown.
			dispose();
			createVisualBinder(foundIn, binder, true, true);
		}
	}
}
