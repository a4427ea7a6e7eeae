package so.kernel.client;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import so.kernel.client.screensaver.ScreenSaverCurtain;
import so.kernel.client.screensaver.ScreenSaverRegistryImpl;
import so.swing.KOptionPane;

class InactivityCheckTask extends TimerTask {
    @Override
    public void run() {
        // check screen saver
        if (DesktopMain.screenSaverTimeout > 0 && DesktopMain.connection.isConnected()
                && DesktopMain.connection.isLogin()) {
            long currentInactivity = System.currentTimeMillis() - DesktopMain.getLastUserActivityMills();
            // screenSaverTimeout is in minutes. For example, 5 gives 5 * 60 * 1000 = 300000 ms.
            long requiredInactivity = DesktopMain.screenSaverTimeout * 60 * 1000; // to ms

            if (currentInactivity > requiredInactivity) {
                // The curtain is skipped while a modal dialog is shown. It is tried again on the
                // next run.
                if (!DesktopMain.hasModalDialog()) {
                    ScreenSaverCurtain.showCurtain(DesktopMain.instance, ScreenSaverRegistryImpl.instance
                            .getActiveScreenSaver().cloneScreenSaver(), DesktopMain.isScreenSaverPassword);
                }
            }
        }

        // check if the user should be logged off
        if (DesktopMain.userInactiveTimeOut > 0 && DesktopMain.connection.isConnected()
                && DesktopMain.connection.isLogin()) {
            long currentInactivity = System.currentTimeMillis() - DesktopMain.getLastUserActivityMills();
            // userInactiveTimeOut is compared with milliseconds directly, unlike the screen saver
            // timeout.
            if (currentInactivity > DesktopMain.userInactiveTimeOut) {
                int answer;

                // Each prompt gets its own timer, so the countdown runs while the dialog below
                // blocks this task.
                final Timer timer = new Timer();
                // logs off automatically when the countdown runs out without an answer
                timer.scheduleAtFixedRate(new LogoffCountdownTask(this, timer), 0, 1000);
                final String closeText = DesktopMain.lng(
                        "This session will be terminated after 1 minute(s), please confirm");
                final String closeTitle = DesktopMain.lng("Exiting {0}", DesktopMain.lng(DesktopMain
                        .getString("ApplicationName")));
                /* Use the default confirm-question picture */
                answer = KOptionPane.showOptionDialog(DesktopMain.instance, closeText, closeTitle,
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);

                // A yes logs off at once. Any other answer stops the countdown and resets
                // the activity time, so the next run does not prompt again right away.
                if (answer == JOptionPane.YES_OPTION) {
                    timer.cancel();
                    DesktopMain.instance.logoff();
                    System.exit(0);
                } else {
                    timer.cancel();
                    DesktopMain.setUserActivity();
                }
            }
        }
    }
}
