package so.kernel.client;

// The "please wait" text of the progress bar, in the current language.
public class PleaseWait {

	public static void updateResource() {
		LoginDialog.current.setWaitText(DesktopMain.lng("Please wait..."));
	}
}
