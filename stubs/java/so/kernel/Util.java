// Stand-in for the framework's kernel utilities: assertions that always run.
package so.kernel;

public class Util {

	public static void _assert(boolean condition) {
		_assert(condition, "Assertion failed");
	}

	public static void _assert(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
