// Stand-in for the framework's numeral shaping manager: keeps the user's profile numerical type.
package so.util.nshaper;

public class NumericalManager {

	private static final NumericalManager instance = new NumericalManager();
	private String profileNumericalType;

	public static NumericalManager getInstance() {
		return instance;
	}

	public synchronized void setProfileNumericalType(String type) {
		profileNumericalType = type;
	}
}
