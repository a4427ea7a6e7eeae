package so.kernel.client;

import so.kernel.core.format.SharedFormatDictionary;

// The client's own dictionary, apart from the shared one.
public class FormatDictionary extends SharedFormatDictionary {

	private static final FormatDictionary instance = new FormatDictionary();

	public static FormatDictionary getInstance() {
		return instance;
	}
}
