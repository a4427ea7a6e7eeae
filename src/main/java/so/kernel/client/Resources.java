/*
 * Switches the UI language: changeLanguageAndUpdateUI sets the default locale, relocalises every
 * frame, tells each registered listener and then refreshes every window's look, all in one task on
 * the EDT. installInstance must run before init, otherwise init adds a null entry to the
 * listeners. clear drops every listener, the instance included, so init must run again before the
 * "please wait" text follows the language. NotifyHandler reruns the switch with the current locale
 * when the server reports changed resources.
 */
package so.kernel.client;

import java.awt.Frame;
import java.awt.Window;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import so.i18n.MultiLinguisticListener;
import so.kernel.client.cache.ResourceCache;
import so.kernel.core.callback.NotifyListener;
import so.kernel.core.events.NotifyEvent;

// Language switching of the UI. The instance refreshes the "please wait" text; init() re-registers it after clear().
public class Resources implements MultiLinguisticListener {

	private static Resources instance;
	/**
	 * A copy-on-write list lets the EDT iterate over it while another thread adds or clears
	 * listeners, without a ConcurrentModificationException.
	 */
	private static final List<MultiLinguisticListener> listeners = new CopyOnWriteArrayList<MultiLinguisticListener>();

	public static void installInstance() {
		if (instance == null) {
			instance = new Resources();
		}
	}

	public static void init() {
		addMultiLinguisticListener(instance);
	}

	public static void clear() {
		listeners.clear();
	}

	public static void addMultiLinguisticListener(MultiLinguisticListener l) {
		listeners.add(l);
	}

	public void languageChanged(Locale locale) {
		PleaseWait.updateResource();
	}

	public static void changeLanguageAndUpdateUI(final Locale locale) {
		onEDT(new Runnable() {
			public void run() {
				Locale.setDefault(locale);
				JComponent.setDefaultLocale(locale);
				for (Frame f : Frame.getFrames()) {
					f.setLocale(locale);
				}
				// Listeners run after the locales are set and before the component trees are
				// updated, so any text they change is laid out again in the next step.
				for (MultiLinguisticListener l : listeners) {
					l.languageChanged(locale);
				}
				for (Window w : Window.getWindows()) {
					SwingUtilities.updateComponentTreeUI(w);
				}
			}
		});
	}

	public static void waitWhileChangingLanguageAndUpdatingUI() {
		waitEDT();
	}

	static void onEDT(Runnable r) {
		// On the EDT the task runs at once; from any other thread this returns before the task has
		// run.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	// Work handed over with invokeLater is done once an empty task after it has run.
	static void waitEDT() {
		// On the EDT invokeAndWait would throw an Error, so nothing is waited for there; tasks
		// already queued run after the current one anyway.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			} catch (Exception ex) {
				Logger.getLogger(Resources.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	// The server changed its resources: drop the cached ones and apply the language again.
	public static class NotifyHandler implements NotifyListener {
		public void notify(NotifyEvent e) {
			if (e.getID() == NotifyEvent.RESOURCES) {
				ResourceCache.getInstance().clear();
				changeLanguageAndUpdateUI(DesktopMain.currentLocale());
			}
		}
	}
}
