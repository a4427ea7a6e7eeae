// Stand-in for the framework's binder event listener.
package so.kernel.core;

public interface KernelListener {

	void handleEvent(KernelEvent e);
}
