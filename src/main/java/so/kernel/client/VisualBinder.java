/*
 * An internal frame showing one binder: setup ties it to a shortcut and binder, follows the
 * binder's kernel events and fills a read-only field/value table whenever the data is a Map. A
 * Document's window may hold the transaction that opened it; closing the frame cancels it while
 * the desktop is ready. saveDesktop and loadDesktop write and read the same fields in the same
 * order, and the window state read back is applied in two steps around the desktop's first show.
 */
package so.kernel.client;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.table.DefaultTableModel;

import so.kernel.core.Binder;
import so.kernel.core.BinderShortcut;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.DocumentKey;
import so.kernel.core.Drawer;
import so.kernel.core.KernelEvent;
import so.kernel.core.KernelListener;
import so.kernel.core.Transaction;
import so.kernel.core.TransactionEvent;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.swing.IconResourcer;

/**
 * The window of a binder. A binder whose data is a Map shows it as a read-only field/value table.
 */
public class VisualBinder extends JInternalFrame implements DesktopObject {

	private static final long serialVersionUID = 1L;

	BinderShortcut shortcut;
	Binder binder;
	private Transaction transaction;
	private JTable table;
	private final DefaultTableModel model = new DefaultTableModel(
			new Object[]{DesktopMain.lng("Field"), DesktopMain.lng("Value")}, 0) {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};

	// State read by loadDesktop; applied around the first show of the desktop
	private boolean restored, restoredIcon, restoredMaximum, restoredVisible = true;

	/**
	 * Used by DesktopInputStream.readObject; loadDesktop then fills the frame.
	 */
	public VisualBinder() {
		super("", true, true, true, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(420, 300);
		addInternalFrameListener(new InternalFrameAdapter() {
			public void internalFrameClosed(InternalFrameEvent e) {
				// A logoff disposes every frame too; its transactions stay for the saved desktop.
				if (transaction != null && DesktopMain.desktopReady()) {
					transaction.fireTransactionEvent(new TransactionEvent(transaction, TransactionEvent.CANCEL,
							binder, null, null, null, null));
					ClientTransactionManager.transactionClosed(transaction);
				}
				// Cleared in every case, so a repeated closed event cancels nothing a second time.
				transaction = null;
			}
		});
	}

	public VisualBinder(BinderShortcut shortcut, Binder binder) {
		this();
		setup(shortcut, binder);
	}

	/**
	 * Each call adds one more kernel listener to the given binder; the shown callers pass a newly
	 * created binder each time.
	 */
	final void setup(BinderShortcut aShortcut, Binder aBinder) {
		shortcut = aShortcut;
		binder = aBinder;
		setTitle(shortcut.getCaption());
		Icon icon = IconResourcer.getIcon(shortcut.getIcon());
		if (icon != null) {
			setFrameIcon(DesktopMain.getResizedMenuitemIcon(icon));
		}
		binder.addKernelListener(new KernelListener() {
			public void handleEvent(KernelEvent e) {
				// Kernel events may arrive on any thread, while refresh touches Swing, so it runs
				// on the EDT: at once when already there, otherwise queued.
				Resources.onEDT(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		});
		// The first refresh shows data the binder already holds before any event arrives.
		refresh();
	}

	/**
	 * Makes this frame a folder of the desk, with its own shortcut and binder, and adds it to the
	 * desktop pane.
	 */
	final void addFolder(String caption, String binderName, String icon) {
		BinderShortcut sc = new BinderShortcut(caption, binderName, Drawer.class.getName(), ClientDrawer.class.getName(),
				getClass().getName(), new DocumentKey[0], icon, "Folder");
		setup(sc, VisualBinderManager.createBinder(sc));
		DesktopMain.addJInternalFrameToDesktopPane(this);
	}

	private void refresh() {
		DataSet data = binder.getData();
		Object content = data == null ? null : data.getContent();
		if (content instanceof Map) {
			// The table is created on the first Map content only; later non-Map content leaves the
			// rows as they were.
			if (table == null) {
				table = new JTable(model);
				getContentPane().add(new JScrollPane(table));
				getContentPane().validate();
			}
			// Old rows are removed first, so a Map {a=1, b=2} always yields exactly the rows "a |
			// 1" and "b | 2".
			model.setRowCount(0);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) content).entrySet()) {
				model.addRow(new Object[]{e.getKey(), e.getValue()});
			}
		}
		if (table != null) {
			// Enabled for any non-Document binder, and for a Document only while it is enabled.
			table.setEnabled(!(binder instanceof Document) || ((Document) binder).isEnabled());
			// A disabled JTable paints as an enabled one: grey its text.
			table.setForeground(table.isEnabled() ? UIManager.getColor("Table.foreground") : Color.GRAY);
		}
	}

	public int getCurrentLayer() {
		return getLayer();
	}

	void setTransaction(Transaction tran) {
		transaction = tran;
	}

	public static ErrorMessenger getErrorMessenger() {
		return new ServerErrorMessenger(DesktopMain.sharedInstance());
	}

	public void desktopLoadingBeforeShow() {
		// Only visibility is applied before the show; maximum and icon state follow in
		// desktopLoadingAfterShow, so restored stays true until then.
		if (restored) {
			setVisible(restoredVisible);
		}
	}

	public void desktopLoadingAfterShow() {
		if (restored) {
			// Reset first, so a later desktop load leaves this frame alone; a vetoed change leaves
			// the frame in its current state.
			restored = false;
			try {
				setMaximum(restoredMaximum);
				setIcon(restoredIcon);
			} catch (PropertyVetoException pve) {
			}
		}
	}

	public void saveDesktop(DesktopOutputStream sos) throws IOException {
		sos.beginBlock();
		// Version 1 here must match the version set in loadDesktop.
		sos.setVersion(VisualBinder.class, 1);
		sos.writeObject(shortcut);
		// Normal bounds, so a maximised or iconified frame is saved with the size it had before
		// that.
		Rectangle r = getNormalBounds();
		sos.writeInt(r.x);
		sos.writeInt(r.y);
		sos.writeInt(r.width);
		sos.writeInt(r.height);
		sos.writeBoolean(isIcon());
		sos.writeBoolean(isMaximum());
		sos.writeBoolean(isVisible());
		DataSet data = binder.getData();
		// A flag precedes each optional object, so loadDesktop knows whether one follows.
		sos.writeBoolean(data != null);
		if (data != null) {
			sos.writeObject(data);
		}
		sos.writeBoolean(transaction != null);
		if (transaction != null) {
			sos.writeObject(transaction);
		}
		sos.endBlock();
	}

	public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
		sis.beginBlock();
		sis.setCurrentClassVersion(VisualBinder.class, 1);
		BinderShortcut sc = (BinderShortcut) sis.readObject();
		Binder b = VisualBinderManager.createBinder(sc);
		// Java evaluates arguments left to right, so x, y, width and height are read in the order
		// saveDesktop wrote them.
		Rectangle r = new Rectangle(sis.readInt(), sis.readInt(), sis.readInt(), sis.readInt());
		restoredIcon = sis.readBoolean();
		restoredMaximum = sis.readBoolean();
		restoredVisible = sis.readBoolean();
		restored = true;
		if (sis.readBoolean()) {
			b.setData((DataSet) sis.readObject());
		}
		if (sis.readBoolean()) {
			Transaction tran = (Transaction) sis.readObject();
			// The server forgets transactions it does not revive; such a document stays read-only.
			if (ClientTransactionManager.checkTransaction(tran, getErrorMessenger())) {
				transaction = tran;
			} else if (b instanceof Document) {
				((Document) b).setEnabled(false);
			}
		}
		sis.endBlock();
		// setup runs after the data is set, so its first refresh shows the restored data; the
		// saved normal bounds are applied last.
		setup(sc, b);
		setBounds(r);
	}
}
