package so.kernel.client;

import so.kernel.Global;
import so.util.DebugOutput;

// Visual pages come with optional modules; the client only reports the page metrics they use.
public class KVisualPage {

	public static void initPools() {
		DebugOutput.print("Visual page dot: " + Global.VISUAL_PAGE_DOT_PIXEL + "px, " + Global.VISUAL_PAGE_DOT_PERCENT + "%");
	}
}
