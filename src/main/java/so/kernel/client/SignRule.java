package so.kernel.client;

// Signing rules come with the optional signature modules; this client keeps none between sessions.
public class SignRule {

	public static void clearVariables() {
	}
}
