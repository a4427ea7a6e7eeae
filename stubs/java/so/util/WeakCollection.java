// Stand-in for the framework's weak collection: holds its elements weakly; cleared ones iterate as null.
package so.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeakCollection<T> implements Iterable<T> {

	private final List<WeakReference<T>> refs = new ArrayList<WeakReference<T>>();

	public synchronized void add(T element) {
		refs.add(new WeakReference<T>(element));
	}

	// Iterates over a snapshot, so elements may be added while it runs.
	public synchronized Iterator<T> iterator() {
		final List<WeakReference<T>> copy = new ArrayList<WeakReference<T>>(refs);
		return new Iterator<T>() {
			private int i = 0;

			public boolean hasNext() {
				return i < copy.size();
			}

			public T next() {
				return copy.get(i++).get();
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
}
