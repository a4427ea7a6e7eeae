package so.kernel.client.taskbar.ktl;

import javax.swing.SwingUtilities;

import so.rmi.transport.Handler;

/**
 * Messages come on the signalling channel's reader thread; the handler gets them on the EDT.
 */
public class KTLHandlerAdapter implements Handler {

	private final Handler handler;

	public KTLHandlerAdapter(Handler handler) {
		this.handler = handler;
	}

	public void handle(final Object message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handler.handle(message);
			}
		});
	}
}
