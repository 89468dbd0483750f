/*
 * Runs on its own thread and manages a sync pass. It first refreshes folders, then polls the
 * Synchronizer for tasks and submits each to a pool of PushOneFileToGoogle workers. It stops when
 * the sync is cancelling, when no tasks remain, or when any thread records an error. The workers
 * share a lazily built Gmail client, a first-error slot that makes every side stop, and a counter
 * of backoff steps that delays task starts after rate limiting. The manager waits for every
 * submitted worker before shutting the pool down.
 */
package Syncronization;

import Forms.SettingsForm;

import Syncronization.Pushers.MailsPusher;
import Syncronization.Settings.Settings;

import Utils.Google.Services.GoogleAuthHelper;
import Utils.StringUtils;

import Xml.Index.EmailsIndex;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.gmail.Gmail;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class SyncFilesToGoogle extends Thread {
    private static Logger _logger = Logger.getLogger("mainlogger");
    private Settings _settings;
    private Credential _credential;
    private Gmail _gmailService;
    private EmailsIndex _index;
    private Synchronizer _synchronizer;
    private final int _imapSessionsCountMax=10;
    public ReentrantLock _batchLock = new ReentrantLock();
    /**
     * Volatile so every worker sees the error; only the first error reported is kept.
     */
    private volatile Exception _exceptionInThread =null;
    private String _imapSessionId;

    public SyncFilesToGoogle(Synchronizer synchronizer, Settings settings, Credential credential, EmailsIndex index, String imapSessionId) {
        _synchronizer = synchronizer;
        _settings = settings;
        _credential = credential;
        _index = index;
        _imapSessionId = imapSessionId;
    }

    public Gmail getGmailService() throws GeneralSecurityException, IOException {
        // Locks on this, the same monitor the error methods use, so concurrent workers build a
        // single client.
        synchronized (this) {
            if (_gmailService==null)
                _gmailService = getGmailService(_credential, _settings.getAllowSelfSignedCert());
            return _gmailService;
        }
    }
    public static Gmail getGmailService(Credential credential, boolean allowSelfSignedCert) throws GeneralSecurityException, IOException {
        return new Gmail.Builder(GoogleAuthHelper.getHttpTransport(false, allowSelfSignedCert),
                GoogleAuthHelper.getJsonFactory(),
                credential)
                .setApplicationName(GoogleAuthHelper.getApplicationName())
                .build();
    }
    public  String currentGmailUser(){
        return "me";
    }
    @Override
    public void run() {
        ExecutorService execService=null;
        try {
            Thread.currentThread().setName("ASM SyncMgr");

            updateFolders();


            // Runs at most ten workers at once; later submissions wait in the pool's queue.
            execService = Executors.newFixedThreadPool(_imapSessionsCountMax);
            List<Future<?>> futures = new ArrayList<Future<?>>();
            // Passing the current thread logs this manager's stack once an error appears, and the
            // loop then ends.
            while (getThreadException(Thread.currentThread())==null)  {
                if (_synchronizer.isCancelling()) {
                    execServiceShutdown(execService);
                    break;
                }
                Synchronizer.LotusTask lotusTask = _synchronizer.getTaskToProcess();
                if (lotusTask != null) {
                    Future<?> future = execService.submit(new PushOneFileToGoogle(lotusTask, this, _synchronizer, _index, _settings, _imapSessionId));
                    futures.add(future);
                } else {
                    // With no task ready and not everything processed, re-queued tasks may still
                    // come back, so the loop polls again after 100 ms.
                    if (_synchronizer.areAllLotusFilesProcessed())
                        break;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        _logger.error(StringUtils.getErrorMessage(e),e);
                        break;
                    }
                }
            }
            // Blocks until every submitted worker ends. Workers queued after a cancel still run,
            // but each checks cancellation first and returns.
            for (Future<?> future : futures) {
                future.get();
            }
        } catch (Exception e) {
            raiseErrorInThread(e);
            _logger.error(StringUtils.getErrorMessage(e),e);
        } finally {
            // shutdown only refuses new work. It neither waits for running workers nor interrupts
            // them.
            execServiceShutdown(execService);
        }
    }
    private void execServiceShutdown(ExecutorService execService){
        try {
            if(execService==null) return;
            if(execService.isShutdown() || execService.isTerminated())
                return;
            execService.shutdown();
        }catch (Throwable ex) {
            _logger.warn("Error in SyncFilesToGoogle.execServiceShutdown", ex);
        }
    }

    private void updateFolders() throws Exception {
        // raiseError is true here, so a pusher failure aborts the pass before the pool starts. No
        // task or index is passed.
        MailsPusher mailsPusher = PushOneFileToGoogle.getImapPusher(_synchronizer, this, null, _settings, null, true, StringUtils.createImapSessId());
        if (mailsPusher==null)
            return;
        SettingsForm.updateFolders(mailsPusher, _settings, null, true);
    }

    /**
     * Only the first exception is stored, but every call is still reported to the Synchronizer.
     */
    void raiseErrorInThread(Exception ex){
        synchronized (this){
            if (_exceptionInThread ==null) {
                _exceptionInThread = ex;
            }
            _synchronizer.syncErrorHappened(StringUtils.getErrorMessage(ex));
        }
    }
    Exception getThreadException(Thread thread){
        synchronized (this){
            // Only the manager passes a thread. Once an error is stored, that thread's stack is
            // logged and it is added to the Synchronizer's logged list under that list's own lock.
            if (_exceptionInThread!=null && thread!=null){
                synchronized (_synchronizer.getLoggedThreads()) {
                    _logger.debug("Finishing thread: " + thread.getName() + ". Stack: \n" + StringUtils.getStackTrace(thread));
                    _synchronizer.getLoggedThreads().add(thread);
                }
            }
            return _exceptionInThread;
        }
    }

    /**
     * A final one-element array serves as both the counter and its lock, so the lock object never
     * changes.
     */
    private final long[] _taskDelay =new long[1];
    void setDelayBeforeTaskStarted(){
        synchronized (_taskDelay){
            _taskDelay[0]=_taskDelay[0]+1;
        }
    }
    // sleeps 2 seconds per pending delay step, then consumes one step
    void delayBeforeTaskStarted() throws InterruptedException {
        // Sleeps while holding the lock, so workers calling either delay method block until it
        // ends. With 3 steps a worker sleeps 6 s and leaves 2; the next ones sleep 4 s, then 2 s,
        // then not at all.
        synchronized (_taskDelay) {
            if (_taskDelay[0]<=0)
                return;
            Thread.sleep(_taskDelay[0] * 2 * 1000);
           _taskDelay[0]=_taskDelay[0]-1;
           if (_taskDelay[0]<0)
               _taskDelay[0]=0;
        }
    }

}
