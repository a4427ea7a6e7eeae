// Stand-in for the framework's version comparisons used when reading a saved desktop.
package so.kernel.core.persistence;

public enum ComparisonType {
	GE;

	boolean holds(int stored, int wanted) {
		return stored >= wanted;
	}
}
