/*
 * Run every second by InactivityCheckTask, it counts seconds down from 60; on the 61st run the
 * count falls below zero, and it cancels its timer, logs off and exits.
 */
package so.kernel.client;

import java.util.Timer;
import java.util.TimerTask;

class LogoffCountdownTask extends TimerTask {

    LogoffCountdownTask(InactivityCheckTask outer, Timer timer) {
		this.outer = outer;
        this.timer = timer;
    }

    int seconds = 60;
    final InactivityCheckTask outer;
	private final Timer timer;

    @Override
    public void run() {
        seconds--;
        if (seconds < 0) {
            timer.cancel();
            DesktopMain.instance.logoff();
            System.exit(0);
        }
    }
}
