// Stand-in for the framework's shared format dictionary, loaded once per session.
package so.kernel.core.format;

import so.kernel.core.CommonFormatDictionary;

public class SharedFormatDictionary {

	private static final SharedFormatDictionary instance = new SharedFormatDictionary();
	private CommonFormatDictionary dictionary;

	// Subclasses keep their own instance.
	protected SharedFormatDictionary() {
	}

	public static SharedFormatDictionary getInstance() {
		return instance;
	}

	public synchronized boolean isDictionaryLoaded() {
		return dictionary != null;
	}

	public synchronized void initDictionary(CommonFormatDictionary dictionary) {
		this.dictionary = dictionary;
	}
}
