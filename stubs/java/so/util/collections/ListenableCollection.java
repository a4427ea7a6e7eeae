// Stand-in for the framework's listenable collection interface.
package so.util.collections;

import java.util.Collection;

public interface ListenableCollection<E> extends Collection<E> {
}
