// Stand-in for the framework's listenable collection factory: wraps a collection.
package so.util.collections;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class ListenableCollections {

	public static <E> ListenableCollection<E> listenableCollection(final Collection<E> c) {
		return new ListenableWrapper<E>(c);
	}

	private static class ListenableWrapper<E> extends AbstractCollection<E> implements ListenableCollection<E> {
		private final Collection<E> c;

		ListenableWrapper(Collection<E> c) {
			this.c = c;
		}

		public Iterator<E> iterator() {
			return c.iterator();
		}

		public int size() {
			return c.size();
		}

		public boolean add(E e) {
			return c.add(e);
		}
	}
}
