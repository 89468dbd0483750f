/*
 * Lets a settings form run a Google sign-in in the background and toggles a button between its own
 * title and "Stop" while a run is active. A call to authenticate either cancels the current run or
 * submits a new task to a thread pool shared by all instances. The task calls the subclass hooks
 * in order: getSettings, then getImapPusher, then actionAfterAuthentication. Failures go to
 * handleException, and the button title is restored at the end of each run.
 */
package Forms.Utils;

import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;

import Utils.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JButton;

import org.apache.log4j.Logger;

public abstract class GoogleAuthentication {
    private static Logger _logger = Logger.getLogger("mainlogger");
    private JButton _button;
    private String _buttonInitTitle;
    /**
     * Handle of the latest submitted run, which authenticate and stop check to tell whether a run
     * is still in progress.
     */
    private Future<Object> _authenticateInGoogleTask;
    /**
     * Shared by all instances and used only to name worker threads, so the first run's thread is
     * Authentication_0 and the next is Authentication_1.
     */
    private static int _tasksCnt = 0;
    /**
     * One cached pool is shared by every instance, so each run takes an idle thread or a new one.
     */
    private static ExecutorService _executor = Executors.newCachedThreadPool();

    protected GoogleAuthentication(JButton button) {
        _button = button;
    }

    public void authenticate() {
        try {
            // A running task makes this call act as stop; after a finished one a new run starts.
            if (_authenticateInGoogleTask != null && !_authenticateInGoogleTask.isDone()) {
                _authenticateInGoogleTask.cancel(true);
                if (_button != null)
                    _button.setText(_buttonInitTitle);

                _authenticateInGoogleTask = null;
                return;
            }

            if (_button != null) {
                // The title is saved before it is replaced, so both the cancel branch and the
                // task's finally block can put it back.
                _buttonInitTitle = _button.getText();
                _button.setText("Stop");
            }

            Callable<Object> task = new Callable<Object>() {
                @Override
                public String call() throws Exception {
                    Thread.currentThread().setName("Authentication_" + _tasksCnt++);
                    try {
                        Settings settings = getSettings();
                        // A null settings or pusher ends the run quietly, with no call to
                        // actionAfterAuthentication, and the finally block still restores the
                        // button.
                        if (settings == null) {
                            return null;
                        }
                        MailsPusher mailsPusher = getImapPusher(settings);
                        if (mailsPusher == null) {
                            return null;
                        }

                        actionAfterAuthentication(mailsPusher);

                    } catch (Throwable ex) {
                        // Any failure in the three hooks, errors included, is logged and then
                        // passed to the subclass, so it does not escape the task.
                        _logger.error(StringUtils.getErrorMessage(ex), ex);
                        handleException(ex);
                    } finally {
                        if (_button != null)
                            _button.setText(_buttonInitTitle);
                    }
                    return null;
                }
            };
            _authenticateInGoogleTask = _executor.submit(task);
        } catch (Throwable ex) {
            _logger.warn("Error in refreshListOfFolders.", ex);
        }
    }

    /**
     * Authenticate to Google and return pusher for given settings.
     */
    protected abstract MailsPusher getImapPusher(Settings settings) throws Exception;

    /**
     * For example, refresh objects on form from Google
     */
    protected abstract void actionAfterAuthentication(MailsPusher mailsPusher);

    /**
     * For example, get settings from form.
     */
    abstract public Settings getSettings() throws IOException, ParseException;

    /**
     * Handle exception in form.
     */
    protected abstract void handleException(Throwable ex);

    /**
     * Cancels a running task; the next authenticate call starts a new run.
     */
    public void stop() {
        // Unlike the toggle in authenticate, the handle is kept here; a cancelled future reports
        // isDone, so the next authenticate starts a fresh run.
        if (_authenticateInGoogleTask != null && !_authenticateInGoogleTask.isDone() && !_authenticateInGoogleTask.isCancelled()) {
            _authenticateInGoogleTask.cancel(true);
        }
        // The title is restored even when no run was active.
        if (_button != null)
            _button.setText(_buttonInitTitle);
    }


}
